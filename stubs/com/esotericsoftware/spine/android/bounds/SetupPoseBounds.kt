// Stand-in for the Spine Android runtime (spine-android is not served by any registry we can reach),
// written for this app; it keeps only what SpineReactNativeView uses and draws nothing.
package com.esotericsoftware.spine.android.bounds

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.FloatArray
import com.esotericsoftware.spine.android.AndroidSkeletonDrawable

/** The bounds of the skeleton's attachments in its setup pose; zero bounds when it has no attachment. */
class SetupPoseBounds : BoundsProvider {
    override fun computeBounds(drawable: AndroidSkeletonDrawable): Bounds {
        val skeleton = drawable.skeleton
        skeleton.setToSetupPose()
        skeleton.updateWorldTransform()
        val offset = Vector2()
        val size = Vector2()
        skeleton.getBounds(offset, size, FloatArray())
        // With no vertices Skeleton.getBounds leaves offset at Int.MAX_VALUE and a negative size.
        if (size.x < 0f || size.y < 0f || !offset.x.isFinite() || !offset.y.isFinite()) return Bounds()
        return Bounds(offset.x.toDouble(), offset.y.toDouble(), size.x.toDouble(), size.y.toDouble())
    }
}
