/*
 * Stores the animationName prop on the view and logs it, without calling loadFromAssets.
 */
package expo.modules.spinereactnative

import android.util.Log

internal object AnimationNameSetter : (SpineReactNativeView, String)->Unit {
    override fun invoke(view: SpineReactNativeView, animationName: String) {
        Log.d("SpineDebug", "set animationName")
        view.setAnimationName(animationName)
    }
}
