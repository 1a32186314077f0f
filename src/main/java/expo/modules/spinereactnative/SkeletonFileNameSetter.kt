/*
 * Stores the skeletonFileName prop on the view, logs it, then calls loadFromAssets after the name
 * is set.
 */
package expo.modules.spinereactnative

import android.util.Log

internal object SkeletonFileNameSetter : (SpineReactNativeView, String)->Unit {
    override fun invoke(view: SpineReactNativeView, skeletonFileName: String) {
        Log.d("SpineDebug", "set skeletonFileName")
        view.setSkeletonFileName(skeletonFileName)
        view.loadFromAssets()
    }
}
