// Stand-in for the Spine Android runtime (spine-android is not served by any registry we can reach),
// written for this app; it keeps only what SpineReactNativeView uses and draws nothing.
package com.esotericsoftware.spine.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import com.esotericsoftware.spine.android.bounds.Alignment
import com.esotericsoftware.spine.android.bounds.Bounds
import com.esotericsoftware.spine.android.bounds.BoundsProvider
import com.esotericsoftware.spine.android.bounds.ContentMode
import com.esotericsoftware.spine.android.bounds.SetupPoseBounds
import java.io.File
import java.io.InputStream

/**
 * A view that loads a skeleton into its [SpineController] and, about every 16 ms while the
 * controller plays, advances its animations by the real elapsed time. It draws nothing. Loading
 * happens on the calling thread (the real runtime loads on a worker thread); a failed load is
 * logged. Ticks are main-looper messages posted 16 ms ahead rather than Choreographer frame
 * callbacks, so a Robolectric test that idles the main looper ends instead of spinning on frames.
 */
class SpineView(context: Context, private val controller: SpineController) : View(context) {

    var boundsProvider: BoundsProvider = SetupPoseBounds()
    var contentMode: ContentMode = ContentMode.FIT
    var alignment: Alignment = Alignment.CENTER

    /** What [boundsProvider] gave for the loaded skeleton. */
    var computedBounds: Bounds = Bounds()
        private set

    private val ticker = Handler(Looper.getMainLooper())
    private val tick = Runnable { onTick() }
    private var ticking = false
    private var lastTickMillis = 0L

    fun loadFromFile(atlasFile: File, skeletonFile: File) {
        load("$atlasFile, $skeletonFile", { atlasFile.inputStream() }, { skeletonFile.inputStream() })
    }

    fun loadFromAsset(atlasPath: String, skeletonPath: String) {
        load("assets $atlasPath, $skeletonPath", { context.assets.open(atlasPath) }, { context.assets.open(skeletonPath) })
    }

    private fun load(what: String, atlas: () -> InputStream, skeleton: () -> InputStream) {
        val drawable = try {
            atlas().close() // no textures are loaded; the atlas only has to be there
            AndroidSkeletonDrawable(AndroidSkeletonDrawable.readSkeletonData(skeleton()))
        } catch (e: Exception) {
            Log.e(TAG, "Could not load the skeleton from $what", e)
            return
        }
        computedBounds = boundsProvider.computeBounds(drawable)
        controller.init(drawable)
        startTicks()
    }

    private fun onTick() {
        if (!ticking) return
        val now = SystemClock.uptimeMillis()
        val delta = (now - lastTickMillis) / 1000f
        lastTickMillis = now
        if (controller.isPlaying && controller.isInitialized && delta > 0f) {
            controller.drawable.update(delta)
        }
        ticker.postDelayed(tick, FRAME_MILLIS)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (controller.isInitialized) startTicks()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        ticking = false
        ticker.removeCallbacks(tick)
    }

    private fun startTicks() {
        if (ticking) return
        ticking = true
        lastTickMillis = SystemClock.uptimeMillis()
        ticker.postDelayed(tick, FRAME_MILLIS)
    }

    private companion object {
        const val TAG = "SpineView"
        const val FRAME_MILLIS = 16L
    }
}
