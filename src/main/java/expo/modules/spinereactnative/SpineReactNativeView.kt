package expo.modules.spinereactnative

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import com.esotericsoftware.spine.AnimationState
import com.esotericsoftware.spine.AnimationState.TrackEntry
import com.esotericsoftware.spine.Event
import com.esotericsoftware.spine.Skin
import com.esotericsoftware.spine.android.AndroidSkeletonDrawable
import com.esotericsoftware.spine.android.SpineController
import com.esotericsoftware.spine.android.SpineView
import com.esotericsoftware.spine.android.bounds.Alignment
import com.esotericsoftware.spine.android.bounds.Bounds
import com.esotericsoftware.spine.android.bounds.BoundsProvider
import com.esotericsoftware.spine.android.bounds.ContentMode
import com.esotericsoftware.spine.android.bounds.SetupPoseBounds
import com.esotericsoftware.spine.android.callbacks.SpineControllerCallback
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.io.File

/**
 * Expo view that hosts a SpineView filling its whole area. The skeleton loads only when
 * loadFromAssets is called, not when each property is set.
 */
class SpineReactNativeView(context: Context, appContext: AppContext) : ExpoView(context, appContext)  {
    val TAG = "SpineDebug"

    private lateinit var spineController: SpineController
    private lateinit var spineView: SpineView
    private var atlasFileName: String? = null
    private var skeletonFileName: String? = null
    private var assetsPath:String? = null
    private var animationName:String? = null
    private var loop:Boolean? = null

    var paddingTop:Float = 0f
    var paddingRight:Float = 0f
    var paddingBottom:Float = 0f
    var paddingLeft:Float = 0f

    private var paddingHasBeenSet:Boolean = false

    fun getPaddingHasBeenSet(): Boolean {
        return paddingHasBeenSet
    }

    fun setPaddingHasBeenSet(value: Boolean) {
        paddingHasBeenSet = value
    }

    private var assetsPathHasBeenSet:Boolean = false

    fun getAssetsPathHasBeenSet(): Boolean {
        return assetsPathHasBeenSet
    }

    fun setAssetsPathHasBeenSet(value: Boolean) {
        assetsPathHasBeenSet = value
    }


    // Creates and initializes an event dispatcher for the `onAnimationsFinish` event.
    // The name of the event is inferred from the value and needs to match the event name defined in the module.
    val onAnimationsFinish by EventDispatcher()

    /**
     * Delivered to JS as onAnimationsFinish with a single "animationName" key.
     */
    fun sendAnimationFinishEvent(animationName: String) {
        onAnimationsFinish (mapOf(
            "animationName" to animationName
        ))
    }


    fun setAtlasFileName(name: String) {
        atlasFileName = name
    }

    fun setLoop(enable: Boolean) {
        loop = enable
    }

    fun setSkeletonFileName(name: String) {
        skeletonFileName = name
    }

    fun setAnimationName(name: String) {
        animationName = name
    }

    fun setAssetsPath(path: String) {
        assetsPath = path
    }

    /**
     * Sets the specified animation to the given track index.
     * If the spine controller is not ready, this function does nothing.
     *
     * @param trackIndex The index of the track where the animation will be set.
     * @param animationName The name of the animation to set.
     * @param loop indicates whether the animation should loop after it finishes.
     */
    fun setAnimation(trackIndex: Int, animationName: String, loop: Boolean) {
        // Ensure the controller is initialized
        if (!::spineController.isInitialized ||
            !(spineController.isInitialized)) return
        // Track 0 is the track used for the animation set from props; other tracks can layer on
        // top.
        spineController.animationState.setAnimation(trackIndex, animationName, loop)
    }

    /**
     * Toggles the skin of the spine skeleton to the specified skin name.
     * If the spine controller is not ready, this function does nothing.
     *
     * @param skinName The name of the skin to toggle.
     */
    fun toggleSkin(skinName: String) {
        // Ensure the controller is initialized and its skeleton loaded
        if (!::spineController.isInitialized ||
            !(spineController.isInitialized)) return

        val skeletonData = spineController.skeletonData
        val skeleton = spineController.skeleton

        // 创建新的 Skin 实例并添加选定的皮肤
        val newSkin = Skin("default")
        // Replaces the whole current skin with one holding only the named skin, so attachments
        // from earlier skins are dropped. A name the skeleton lacks changes nothing.
        newSkin.addSkin(skeletonData.findSkin(skinName) ?: return)

        skeleton.skin = newSkin
        // Resets slot attachments so the new skin's attachments show right away instead of at the
        // next key.
        skeleton.setSlotsToSetupPose()
    }

    /**
     * Starts playing the Spine animation.
     * Ensures that the spine controller is initialized.
     */
    fun play() {
        if (!::spineController.isInitialized) return
        spineController.resume()
    }

    /**
     * 暂停 Spine 动画播放。
     * 此函数通过 spineController 暂停动画。
     * 如果 spineController 未初始化，则不会执行任何操作。
     */
    fun pause() {
        if (!::spineController.isInitialized) return
        spineController.pause()
    }

    /**
     * Creates the controller and view up front; setAnimation, toggleSkin, play and pause return
     * early until the controller is initialized.
     */
    init {
        initialize()
    }

    /**
     * 初始化 SpineView。
     *
     * 此函数首先创建一个 SpineControllerCallback 实例，用于处理 Spine 控制器的回调。
     * 它通过 SpineController 实例来管理 Spine 动画的状态，并添加动画状态监听器。
     * 随后，它创建一个 SpineView 实例，并将其添加到当前视图中。
     * 该函数还会在视图附加到窗口或从窗口分离时打印日志。
     *
     */
    private fun initialize() {
        // 创建一个 SpineControllerCallback 实例，用于处理 Spine 控制器的回调
        val spineCallback = SpineControllerCallback { controller ->
            // 添加动画状态监听器，监听动画事件
            controller.animationState.addListener(object : AnimationState.AnimationStateListener {
                override fun start(entry: TrackEntry) {
                    Log.d(TAG, "Walk animation event start")
                }

                override fun interrupt(entry: TrackEntry) {
                    Log.d(TAG, "Walk animation event interrupt")
                }

                override fun end(entry: TrackEntry) {
                    Log.d(TAG, "Walk animation event end")
                }

                override fun dispose(entry: TrackEntry) {
                    Log.d(TAG, "Walk animation event dispose")
                }

                override fun complete(entry: TrackEntry) {
                    // The JS payload carries the TrackEntry's string form as the name.
                    sendAnimationFinishEvent(entry.toString())
                }

                override fun event(entry: TrackEntry?, event: Event?) {
                    // Callback for user events
                    event?.let {
                        Log.d(
                            TAG, "User event: { name: ${it.data.name}, " +
                                 "intValue: ${it.int}, " +
                                 "floatValue: ${it.float}, " +
                                 "stringValue: ${it.string} }"
                        )
                    }
                }
            })

            // Runs once the skeleton is loaded. An unset loop means looping, and no animationName
            // leaves every track empty.
            animationName?.let {
                val isLoop = loop ?: true
                controller.animationState.setAnimation(0, it, isLoop)
            }
        }

        // 初始化 SpineController 实例，用于管理动画状态
        spineController = SpineController(spineCallback)

        // 初始化 SpineView 实例，并将其添加到当前视图中
        spineView = SpineView(context, spineController)
        addView(
            spineView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        )

        // 设置附加状态监听器
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                Log.d(TAG, "视图已附加到窗口")
            }

            override fun onViewDetachedFromWindow(v: View) {
                Log.d(TAG, "视图已从窗口分离")
            }
        })
    }

    // 定义自定义 BoundsProvider
    private inner class PaddedBoundsProvider(
        private val wrappedProvider: BoundsProvider = SetupPoseBounds(),
        private val paddingTop:Float,
        private val paddingRight:Float,
        private val paddingBottom:Float,
        private val paddingLeft:Float

    ) : BoundsProvider {
        /**
         * Padding grows the wrapped bounds outward on each side. For example, bounds (0, 0, 100,
         * 200) with 10 on every side become (-10, -10, 120, 220). Bottom padding lowers y because
         * y is the bottom edge.
         */
        override fun computeBounds(drawable: AndroidSkeletonDrawable): Bounds {
            val bounds = wrappedProvider.computeBounds(drawable)
            return Bounds(
                bounds.x - paddingLeft,
                bounds.y - paddingBottom,
                bounds.width + paddingLeft + paddingRight,
                bounds.height  + paddingTop + paddingBottom
            )
        }
    }

    fun loadFromAssets() {
        // Loading waits until padding, the assets path flag, both file names, animationName and
        // loop are all set. Otherwise it returns with nothing loaded, and a later call retries.
        if (paddingHasBeenSet && assetsPathHasBeenSet && atlasFileName != null && skeletonFileName != null) {
            animationName?.let {
                if (loop == null) return
                // Before the first load the controller is usually not ready, so this call does
                // nothing. The callback in initialize then starts the same animation once loading
                // ends. A skeleton that lacks the name (another one is about to load) keeps playing.
                if (!spineController.isInitialized || spineController.skeletonData.findAnimation(it) != null)
                    setAnimation(0, animationName!!, loop!!)
                val paddedBoundsProvider = PaddedBoundsProvider(
                    paddingTop = paddingTop,
                    paddingRight = paddingRight,
                    paddingBottom = paddingBottom,
                    paddingLeft = paddingLeft,
                )
                // Bounds, content mode and alignment are set before loading, so the first layout
                // already uses them.
                spineView.boundsProvider = paddedBoundsProvider
                spineView.contentMode = ContentMode.FIT // 设置填充模式为适应
                spineView.alignment = Alignment.CENTER // 设置居中对齐

                if (assetsPath != null) {
                    // Prefer files in the app's files directory, fall back to bundled assets
                    val writableDirPath = context.filesDir.absolutePath +
                            (if (context.filesDir.absolutePath.endsWith("/")) "" else "/")
                    // Parts are joined with no separator, so a non-empty assetsPath must end with
                    // "/". For example, "spine/" plus "hero.atlas" gives
                    // "<filesDir>/spine/hero.atlas".
                    val atlasPath = "$writableDirPath$assetsPath$atlasFileName"
                    val skeletonPath = "$writableDirPath$assetsPath$skeletonFileName"
                    val atlasFile = File(atlasPath)
                    val skeletonFile = File(skeletonPath)
                    // Only the atlas is checked. The skeleton file is expected beside it in the
                    // same directory.
                    if (atlasFile.exists()) {
                        spineView.loadFromFile(atlasFile, skeletonFile)
                    } else {
                        // The bundled fallback mirrors the same assetsPath layout under this fixed
                        // asset prefix.
                        val prefix = "local_assets/resources_in_writablepath/"
                        val atlasPath = prefix + assetsPath + atlasFileName
                        val skeletonPath = prefix + assetsPath + skeletonFileName
                        spineView.loadFromAsset(atlasPath,skeletonPath)
                    }

                } else {
                    Log.d(TAG, "loadFromAssets")
                    // With no assetsPath, both names are read as paths relative to the app's
                    // assets root.
                    spineView.loadFromAsset(atlasFileName!!, skeletonFileName!!)
                }
            }

        }

    }

}
