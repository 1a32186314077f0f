/*
 * Exposes a video player to JavaScript as an Expo module and a native view. Each async function
 * looks up a mounted ExpoTencentLiteAVSDKView by its view tag through the legacy UIManager, casts
 * it, calls its player, and resolves the promise. A call that is made before the view is mounted,
 * or with a tag for another view type, fails at the cast. The view block sends each prop value,
 * with the target view, to a helper.
 */
package expo.modules.tencentliteavsdk

import com.tencent.rtmp.TXLiveBase
import expo.modules.core.interfaces.services.UIManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ExpoTencentLiteAVSDKModule : Module() {
    // Each module class must implement the definition function. The definition consists of components
    // that describes the module's functionality and behavior.
    override fun definition() = ModuleDefinition {
        // Sets the name of the module that JavaScript code will use to refer to the module. Takes a string as an argument.
        Name("ExpoTencentLiteAVSDK")

        // Defines event names that the module can send to JavaScript.
        Events("onChange")

        // JavaScript passes the key first, but the SDK call takes the URL before the key, so the
        // two are swapped here. The current activity is passed as the context.
        Function("setLicence") { key: String, url: String ->
            TXLiveBase.getInstance().setLicence(appContext.currentActivity, url, key)
        }

        // The suppression is needed because the parameter name begins with an underscore.
        @Suppress("LocalVariableName")
        AsyncFunction("play") { viewTag: Int, _source: RNTXPlayerAuthParams, promise: Promise ->
            val view = appContext.legacyModuleRegistry
                .getModule<UIManager>(UIManager::class.java)
                .resolveView(viewTag) as ExpoTencentLiteAVSDKView
            // The source params are built into the SDK's play argument at call time, so each call
            // uses the params as they arrive from JavaScript.
            view.player.startVodPlay(_source.build())
            // Resolving with Unit gives JavaScript an empty result. The promise resolves as soon
            // as startVodPlay returns.
            promise.resolve(Unit)
        }
        AsyncFunction("resume") { viewTag: Int, promise: Promise ->
            val view = appContext.legacyModuleRegistry
                .getModule<UIManager>(UIManager::class.java)
                .resolveView(viewTag) as ExpoTencentLiteAVSDKView
            view.player.resume()
            promise.resolve(Unit)
        }
        AsyncFunction("pause") { viewTag: Int, promise: Promise ->
            val view = appContext.legacyModuleRegistry
                .getModule<UIManager>(UIManager::class.java)
                .resolveView(viewTag) as ExpoTencentLiteAVSDKView
            view.player.pause()
            promise.resolve(Unit)
        }
        AsyncFunction("isPlaying") { viewTag: Int, promise: Promise ->
            val view = appContext.legacyModuleRegistry
                .getModule<UIManager>(UIManager::class.java)
                .resolveView(viewTag) as ExpoTencentLiteAVSDKView
            // The promise resolves with the player's own isPlaying flag, read when the call runs.
            promise.resolve(view.player.isPlaying)
        }
        AsyncFunction("seek") { viewTag: Int, time: Float, promise: Promise ->
            val view = appContext.legacyModuleRegistry
                .getModule<UIManager>(UIManager::class.java)
                .resolveView(viewTag) as ExpoTencentLiteAVSDKView
            // The Float time is passed to seek unchanged. No range check is made against the media
            // length.
            view.player.seek(time)
            promise.resolve(Unit)
        }
        AsyncFunction("resetPlayer") { viewTag: Int, promise: Promise ->
            val view = appContext.legacyModuleRegistry
                .getModule<UIManager>(UIManager::class.java)
                .resolveView(viewTag) as ExpoTencentLiteAVSDKView
            // The player is stopped first, with true for the flag that stop also exposes to
            // JavaScript, and only then is the player view destroyed. The promise resolves with
            // the stop result, not with anything from onDestroy.
            val ret = view.player.stopPlay(true)
            view.playerView.onDestroy()
            promise.resolve(ret)
        }
        AsyncFunction("supportedBitrates") { viewTag: Int, promise: Promise ->
            val view = appContext.legacyModuleRegistry
                .getModule<UIManager>(UIManager::class.java)
                .resolveView(viewTag) as ExpoTencentLiteAVSDKView
            // Each bitrate entry becomes a plain map with four keys, so JavaScript gets an array
            // of objects. An empty list gives an empty array.
            val bitrates = view.player.supportedBitrates
            promise.resolve(bitrates.map{ mapOf(
                "index" to it.index,
                "width" to it.width,
                "height" to it.height,
                "bitrate" to it.bitrate
            ) })
        }
        AsyncFunction("setBitrateIndex") { viewTag: Int, index: Int, promise: Promise ->
            val view = appContext.legacyModuleRegistry
                .getModule<UIManager>(UIManager::class.java)
                .resolveView(viewTag) as ExpoTencentLiteAVSDKView
            // The index should be one of the index values from supportedBitrates. It is not
            // checked here.
            view.player.setBitrateIndex(index)
            promise.resolve(Unit)
        }
        AsyncFunction("enableHWAcceleration") { viewTag: Int, enable: Boolean, promise: Promise ->
            val view = appContext.legacyModuleRegistry
                .getModule<UIManager>(UIManager::class.java)
                .resolveView(viewTag) as ExpoTencentLiteAVSDKView
            view.player.enableHardwareDecode(enable)
            // The promise resolves with true whatever enableHardwareDecode does.
            promise.resolve(true)
        }
        AsyncFunction("stop") {viewTag: Int, isNeedClearLastImg: Boolean, promise: Promise ->
            val view = appContext.legacyModuleRegistry
                .getModule<UIManager>(UIManager::class.java)
                .resolveView(viewTag) as ExpoTencentLiteAVSDKView
            // Unlike resetPlayer, the caller picks the stop flag and the player view is left
            // alive.
            promise.resolve(view.player.stopPlay(isNeedClearLastImg))
        }

        // Enables the module to be used as a native view. Definition components that are accepted as part of
        // the view definition: Prop, Events.
        View(ExpoTencentLiteAVSDKView::class) {
            // These are the event names the view may emit to JavaScript.
            Events("onNetStatus", "onPlayEvent")
            // A new source is handed to StartVodPlayProp with the view each time the prop changes.
            Prop<RNTXPlayerAuthParams>("source") { view: ExpoTencentLiteAVSDKView, prop: RNTXPlayerAuthParams ->
                StartVodPlayProp(view, prop)
            }
            Prop<Boolean>("isAutoPlay") { view: ExpoTencentLiteAVSDKView, prop: Boolean ->
                AutoPlayProp(view, prop)
            }
            Prop<Boolean>("isMute") { view: ExpoTencentLiteAVSDKView, prop: Boolean ->
                MuteProp(view, prop)
            }
            // Render mode and rotation arrive as strings. Their helpers handle these values, and
            // no checking is done here.
            Prop<String>("renderMode") { view: ExpoTencentLiteAVSDKView, prop: String ->
                RenderModeProp(view, prop)
            }
            Prop<String>("renderRotation") { view: ExpoTencentLiteAVSDKView, prop: String ->
                RenderRotationProp(view, prop)
            }
        }
    }
}
