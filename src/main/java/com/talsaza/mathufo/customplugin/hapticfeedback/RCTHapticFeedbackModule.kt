/*
 * Plays a short vibration named by a JS string, picking the richest effect that the device's
 * Android version offers.
 */
package com.talsaza.mathufo.customplugin.hapticfeedback

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class RCTHapticFeedbackModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String {
        return "RCTHapticFeedback"
    }

    // The type names a system effect; an unknown type gives the default tick.
    @ReactMethod
    fun trigger(type: String) {
        // Example: "notificationWarning" maps to EFFECT_HEAVY_CLICK, while an unlisted string such
        // as "rigid" falls through to EFFECT_TICK.
        val effect = when (type) {
            "impactLight", "selection" -> VibrationEffect.EFFECT_TICK
            "impactMedium", "notificationSuccess" -> VibrationEffect.EFFECT_CLICK
            "impactHeavy", "notificationWarning", "notificationError" -> VibrationEffect.EFFECT_HEAVY_CLICK
            else -> VibrationEffect.EFFECT_TICK
        }
        val vibrator = reactApplicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Predefined effects came with Android 10, amplitudes with 8; older devices get a short buzz.
        when {
            // Only this branch uses the chosen effect. On Android 8 and 9 every type gives the
            // same 20 ms one-shot at default amplitude, and older versions give the same 20 ms
            // buzz.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> vibrator.vibrate(VibrationEffect.createPredefined(effect))
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> vibrator.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE))
            else -> @Suppress("DEPRECATION") vibrator.vibrate(20)
        }
    }
}
