// Stand-in for the Spine Android runtime (spine-android is not served by any registry we can reach),
// written for this app; it keeps only what SpineReactNativeView uses and draws nothing.
package com.esotericsoftware.spine.android.bounds

import com.esotericsoftware.spine.android.AndroidSkeletonDrawable

/** Computes the bounds a SpineView fits into its area, once, when a skeleton is loaded. */
fun interface BoundsProvider {
    fun computeBounds(drawable: AndroidSkeletonDrawable): Bounds
}
