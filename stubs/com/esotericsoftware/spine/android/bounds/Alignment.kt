// Stand-in for the Spine Android runtime (spine-android is not served by any registry we can reach),
// written for this app; it keeps only what SpineReactNativeView uses and draws nothing.
package com.esotericsoftware.spine.android.bounds

/** Where the skeleton's bounds sit inside the view. Kept for the API only: nothing is drawn. */
enum class Alignment {
    TOP_LEFT, TOP_CENTER, TOP_RIGHT,
    CENTER_LEFT, CENTER, CENTER_RIGHT,
    BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT,
}
