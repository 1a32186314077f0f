/*
 * Applies the padding prop, then marks padding as set and calls loadFromAssets whatever the list
 * length.
 */
package expo.modules.spinereactnative

import android.util.Log

internal object PaddingSetter : (SpineReactNativeView, List<Double>)->Unit {
    override fun invoke(view: SpineReactNativeView, padding: List<Double>) {
        Log.d("SpineDebug", "set padding: $padding")
        val paddingFloats = padding.map { it.toFloat() }
        // Order is top, right, bottom, left; lists of other lengths leave the current padding
        // unchanged.
        if (paddingFloats.size == 4) {
            view.paddingTop = paddingFloats[0]
            view.paddingRight = paddingFloats[1]
            view.paddingBottom = paddingFloats[2]
            view.paddingLeft = paddingFloats[3]
        }
        view.setPaddingHasBeenSet(true)
        view.loadFromAssets()
    }
}
