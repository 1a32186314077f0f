/*
 * Gives React Native one native module, RCTHapticFeedbackModule, built from the app context, and
 * adds no view managers.
 */
package com.talsaza.mathufo.customplugin.hapticfeedback

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Arrays

class RCTHapticFeedbackPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return Arrays.asList<NativeModule>(RCTHapticFeedbackModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }

    /**
     * This is not an override, so it applies only to callers that invoke it directly. It lists no
     * JavaScript modules.
     */
    fun createJSModules(): List<Class<out JavaScriptModule>> {
        return emptyList()
    }
}
