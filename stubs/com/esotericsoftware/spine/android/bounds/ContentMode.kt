// Stand-in for the Spine Android runtime (spine-android is not served by any registry we can reach),
// written for this app; it keeps only what SpineReactNativeView uses and draws nothing.
package com.esotericsoftware.spine.android.bounds

/** How the skeleton's bounds are scaled into the view. Kept for the API only: nothing is drawn. */
enum class ContentMode {
    FIT, FILL,
}
