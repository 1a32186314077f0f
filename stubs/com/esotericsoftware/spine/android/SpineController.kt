// Stand-in for the Spine Android runtime (spine-android is not served by any registry we can reach),
// written for this app; it keeps only what SpineReactNativeView uses and draws nothing.
package com.esotericsoftware.spine.android

import com.esotericsoftware.spine.AnimationState
import com.esotericsoftware.spine.Skeleton
import com.esotericsoftware.spine.SkeletonData
import com.esotericsoftware.spine.android.callbacks.SpineControllerCallback

/**
 * Holds the loaded skeleton for a SpineView and says whether it plays. [onInitialized] runs once,
 * when the view has loaded the skeleton. Reading skeleton, skeletonData or animationState before
 * that throws IllegalStateException.
 */
class SpineController(private val onInitialized: SpineControllerCallback) {
    private var loaded: AndroidSkeletonDrawable? = null

    val isInitialized: Boolean get() = loaded != null

    var isPlaying: Boolean = true
        private set

    val drawable: AndroidSkeletonDrawable
        get() = checkNotNull(loaded) { "SpineController is not initialized yet" }
    val skeleton: Skeleton get() = drawable.skeleton
    val skeletonData: SkeletonData get() = drawable.skeletonData
    val animationState: AnimationState get() = drawable.animationState

    fun pause() {
        isPlaying = false
    }

    fun resume() {
        isPlaying = true
    }

    internal fun init(drawable: AndroidSkeletonDrawable) {
        loaded = drawable
        onInitialized.execute(this)
    }
}
