/*
 * Stores the assetsPath prop, marks the path as set through setAssetsPathHasBeenSet, then calls
 * loadFromAssets on the view.
 */
package expo.modules.spinereactnative

import android.util.Log

internal object AssetsPathSetter : (SpineReactNativeView, String)->Unit {
    override fun invoke(view: SpineReactNativeView, assetsPath: String) {
        Log.d("SpineDebug", "set assetsPath")
        view.setAssetsPath(assetsPath)
        view.setAssetsPathHasBeenSet(true)
        view.loadFromAssets()
    }
}
