// Stand-in for the Spine Android runtime (spine-android is not served by any registry we can reach),
// written for this app; it keeps only what SpineReactNativeView uses and draws nothing.
package com.esotericsoftware.spine.android.callbacks

import com.esotericsoftware.spine.android.SpineController

/** Called once, on the main thread, when a SpineController's skeleton has been loaded. */
fun interface SpineControllerCallback {
    fun execute(controller: SpineController)
}
