/*
 * Bridges microphone permission, audio recording and audio playback from native Android to React
 * Native JavaScript. The module holds at most one AudioRecorder and one AudioPlayer at a time, and
 * each init call destroys the previous instance before wiring new callbacks. Those callbacks
 * forward recorder and player activity to JavaScript as device events through sendEvent. Audio
 * crosses the bridge as Base64 text: recorded chunks are encoded before they are emitted, and
 * player input is decoded before it is written. Control calls made before init find a null
 * instance, so promise-based calls reject and the others do nothing.
 */
package com.evredor

import android.Manifest
import android.content.pm.PackageManager
import android.util.Base64

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

class RNEvreDorModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    private var audioRecorder: AudioRecorder? = null
    private var audioPlayer: AudioPlayer? = null
    /**
     * Holds the pending requestPermission promise between the system request and the listener
     * callback. It is cleared after resolving so that a later callback cannot resolve the same
     * promise twice.
     */
    private var permissionPromise: Promise? = null

    /**
     * JavaScript finds this module under this name, for example as NativeModules.RNEvreDor.
     */
    override fun getName(): String = "RNEvreDor"

    /**
     * Exposes the native library and Opus version strings to JavaScript as module constants, next
     * to the promise-based getVersion and getOpusVersion.
     */
    override fun getConstants(): MutableMap<String, Any> {
        return mutableMapOf(
            "version" to EvreDorNative.getVersion(),
            "opusVersion" to EvreDorNative.getOpusVersion()
        )
    }

    // ===================
    // Permission methods
    // ===================

    @ReactMethod
    fun checkPermission(promise: Promise) {
        // Only RECORD_AUDIO is checked, so "granted" here means microphone access alone.
        val granted = ContextCompat.checkSelfPermission(
            reactApplicationContext,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

        // Only "granted" or "denied" can come back here; "undetermined" comes only from the
        // fallback path in requestPermission.
        val status = if (granted) "granted" else "denied"
        promise.resolve(Arguments.createMap().apply {
            putString("status", status)
            putBoolean("granted", granted)
        })
    }

    @ReactMethod
    fun requestPermission(promise: Promise) {
        // currentActivity is null when no activity is attached, and the system dialog needs one,
        // so the call rejects with NO_ACTIVITY.
        val activity = currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No current activity")
            return
        }

        // If the permission is already held, the method resolves at once and shows no system
        // dialog.
        if (ContextCompat.checkSelfPermission(
                reactApplicationContext,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            promise.resolve(Arguments.createMap().apply {
                putString("status", "granted")
                putBoolean("granted", true)
            })
            return
        }

        // The promise is stored before the request so that the listener below can resolve it when
        // the user answers.
        permissionPromise = promise

        if (activity is PermissionAwareActivity) {
            activity.requestPermissions(
                arrayOf(Manifest.permission.RECORD_AUDIO),
                PERMISSION_REQUEST_CODE,
                object : PermissionListener {
                    override fun onRequestPermissionsResult(
                        requestCode: Int,
                        permissions: Array<out String>,
                        grantResults: IntArray
                    ): Boolean {
                        // Returning false for other request codes leaves those results to other
                        // listeners.
                        if (requestCode != PERMISSION_REQUEST_CODE) return false
                        // An empty grantResults array, which Android delivers when the request is
                        // cancelled, counts as denied.
                        val granted = grantResults.isNotEmpty() &&
                                grantResults[0] == PackageManager.PERMISSION_GRANTED
                        permissionPromise?.resolve(Arguments.createMap().apply {
                            putString("status", if (granted) "granted" else "denied")
                            putBoolean("granted", granted)
                        })
                        permissionPromise = null
                        // Returning true marks the result as handled by this listener.
                        return true
                    }
                }
            )
        } else {
            // Fallback for non-PermissionAwareActivity
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                PERMISSION_REQUEST_CODE
            )
            // On this path the permission result never reaches this module, so the promise
            // resolves at once with "undetermined". JavaScript has to call checkPermission later
            // to learn what the user chose.
            promise.resolve(Arguments.createMap().apply {
                putString("status", "undetermined")
                putBoolean("granted", false)
            })
            permissionPromise = null
        }
    }

    // ===================
    // Recorder methods
    // ===================

    @ReactMethod
    fun recorderInit(config: ReadableMap, promise: Promise) {
        try {
            // Missing keys fall back to 48000 Hz mono 16-bit with Opus on at 24000 bps. The
            // default frame of 960 samples at 48000 Hz is 20 ms. A key present with the wrong type
            // throws, and that exception is rejected as INIT_ERROR below.
            val sampleRate = if (config.hasKey("sampleRate")) config.getInt("sampleRate") else 48000
            val channels = if (config.hasKey("channels")) config.getInt("channels") else 1
            val bitDepth = if (config.hasKey("bitDepth")) config.getInt("bitDepth") else 16
            val enableOpus = if (config.hasKey("enableOpus")) config.getBoolean("enableOpus") else true
            val opusBitrate = if (config.hasKey("opusBitrate")) config.getInt("opusBitrate") else 24000
            val opusFrameSize = if (config.hasKey("opusFrameSize")) config.getInt("opusFrameSize") else 960

            // The old recorder is destroyed before it is replaced, so re-initializing does not
            // leave an earlier recorder holding the microphone.
            audioRecorder?.destroy()
            audioRecorder = AudioRecorder(reactApplicationContext)

            audioRecorder?.apply {
                // Each chunk is Base64-encoded with NO_WRAP so the string has no line breaks.
                // isOpus tells JavaScript whether the bytes are encoded Opus data or raw samples.
                setOnAudioData { data, isOpus ->
                    sendEvent("onAudioData", Arguments.createMap().apply {
                        putString("data", Base64.encodeToString(data, Base64.NO_WRAP))
                        putBoolean("isOpus", isOpus)
                    })
                }

                setOnVolumeChange { volume ->
                    sendEvent("onVolumeChange", Arguments.createMap().apply {
                        // The volume is widened to double because WritableMap has no float setter.
                        putDouble("volume", volume.toDouble())
                    })
                }

                setOnError { errorMsg ->
                    sendEvent("onRecorderError", Arguments.createMap().apply {
                        // The recorder error text is sent under both "message" and "error", while
                        // player errors use only "error".
                        putString("message", errorMsg)
                        putString("error", errorMsg)
                    })
                }

                setOnStateChange { state ->
                    sendEvent("onRecorderStateChange", Arguments.createMap().apply {
                        putString("state", state)
                    })
                }
            }

            // The elvis fallback treats a null recorder as a failed init.
            val success = audioRecorder?.init(
                sampleRate = sampleRate,
                channels = channels,
                bitDepth = bitDepth,
                enableOpus = enableOpus,
                opusBitrate = opusBitrate,
                opusFrameSize = opusFrameSize
            ) ?: false

            if (success) {
                promise.resolve(true)
            } else {
                promise.reject("INIT_ERROR", "Failed to initialize recorder")
            }
        } catch (e: Exception) {
            promise.reject("INIT_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun recorderStart(promise: Promise) {
        try {
            // Before recorderInit, or after recorderDestroy, audioRecorder is null, so start
            // yields false and the promise rejects with START_ERROR.
            val success = audioRecorder?.start() ?: false
            if (success) {
                promise.resolve(true)
            } else {
                promise.reject("START_ERROR", "Failed to start recording")
            }
        } catch (e: Exception) {
            promise.reject("START_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun recorderStop(promise: Promise) {
        try {
            // Stop resolves true even when no recorder exists, so JavaScript can call it without
            // tracking state.
            audioRecorder?.stop()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("STOP_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun recorderPause() {
        // Pause and resume return nothing to JavaScript and do nothing when no recorder exists.
        audioRecorder?.pause()
    }

    @ReactMethod
    fun recorderResume() {
        audioRecorder?.resume()
    }

    @ReactMethod
    fun recorderDestroy() {
        audioRecorder?.destroy()
        // Nulling the field after destroy makes later control calls no-ops until the next
        // recorderInit creates a fresh recorder.
        audioRecorder = null
    }

    // ===================
    // Player methods
    // ===================

    @ReactMethod
    fun playerInit(config: ReadableMap, promise: Promise) {
        try {
            // The player uses the same defaults as the recorder and takes no bitrate or frame size
            // settings.
            val sampleRate = if (config.hasKey("sampleRate")) config.getInt("sampleRate") else 48000
            val channels = if (config.hasKey("channels")) config.getInt("channels") else 1
            val bitDepth = if (config.hasKey("bitDepth")) config.getInt("bitDepth") else 16
            val enableOpus = if (config.hasKey("enableOpus")) config.getBoolean("enableOpus") else true

            audioPlayer?.destroy()
            audioPlayer = AudioPlayer()

            audioPlayer?.apply {
                setOnStateChange { state ->
                    sendEvent("onPlayerStateChange", Arguments.createMap().apply {
                        putString("state", state)
                    })
                }

                setOnError { errorMsg ->
                    sendEvent("onPlayerError", Arguments.createMap().apply {
                        putString("error", errorMsg)
                    })
                }

                setOnPlaybackEnd {
                    // Playback end carries no data, so the event payload is an empty map.
                    sendEvent("onPlaybackEnd", Arguments.createMap())
                }
            }

            val success = audioPlayer?.init(sampleRate, channels, bitDepth, enableOpus) ?: false

            if (success) {
                promise.resolve(true)
            } else {
                promise.reject("INIT_ERROR", "Failed to initialize player")
            }
        } catch (e: Exception) {
            promise.reject("INIT_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun playerPlay(promise: Promise) {
        try {
            val success = audioPlayer?.play() ?: false
            if (success) {
                promise.resolve(true)
            } else {
                promise.reject("PLAY_ERROR", "Failed to start playback")
            }
        } catch (e: Exception) {
            promise.reject("PLAY_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun playerPause() {
        audioPlayer?.pause()
    }

    @ReactMethod
    fun playerResume() {
        audioPlayer?.resume()
    }

    @ReactMethod
    fun playerStop() {
        audioPlayer?.stop()
    }

    @ReactMethod
    fun playerWrite(base64Data: String, isOpus: Boolean) {
        try {
            // This method has no promise, so a malformed Base64 string or a failed write is
            // reported through the onPlayerError event instead. isOpus tells the player whether
            // the bytes need Opus decoding.
            val data = Base64.decode(base64Data, Base64.NO_WRAP)
            audioPlayer?.write(data, isOpus)
        } catch (e: Exception) {
            sendEvent("onPlayerError", Arguments.createMap().apply {
                putString("error", "Failed to write audio data: ${e.message}")
            })
        }
    }

    @ReactMethod
    fun playerGetBufferStatus(promise: Promise) {
        try {
            // Without a player, both counts report as 0. The Long values are sent as doubles
            // because WritableMap has no long setter, which stays exact up to 2^53.
            val (buffered, played) = audioPlayer?.getBufferStatus() ?: Pair(0L, 0L)
            promise.resolve(Arguments.createMap().apply {
                putDouble("buffered", buffered.toDouble())
                putDouble("played", played.toDouble())
            })
        } catch (e: Exception) {
            promise.reject("STATUS_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun playerDestroy() {
        audioPlayer?.destroy()
        audioPlayer = null
    }

    // ===================
    // Utility methods
    // ===================

    @ReactMethod
    fun getVersion(promise: Promise) {
        // This reads the same values as the constants, but at call time through a promise.
        promise.resolve(EvreDorNative.getVersion())
    }

    @ReactMethod
    fun getOpusVersion(promise: Promise) {
        promise.resolve(EvreDorNative.getOpusVersion())
    }

    // ===================
    // Event emitter methods (required for NativeEventEmitter)
    // ===================

    @ReactMethod
    fun addListener(eventName: String) {
        // Required for RN built in Event Emitter Calls
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Required for RN built in Event Emitter Calls
    }

    // ===================
    // Helper methods
    // ===================

    private fun sendEvent(eventName: String, params: WritableMap) {
        // The event goes to every JavaScript subscriber registered for this name on the device
        // event emitter.
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    override fun onCatalystInstanceDestroy() {
        // Both native objects are released when the React instance is torn down.
        super.onCatalystInstanceDestroy()
        audioRecorder?.destroy()
        audioPlayer?.destroy()
    }

    companion object {
        /**
         * This request code must match the value the permission listener checks before it handles
         * a result.
         */
        private const val PERMISSION_REQUEST_CODE = 1001
    }
}
