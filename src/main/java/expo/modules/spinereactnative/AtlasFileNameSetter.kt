/*
 * Stores the atlasFileName prop on the view, logs it, then calls loadFromAssets after the name is
 * set.
 */
package expo.modules.spinereactnative

import android.util.Log

internal object AtlasFileNameSetter : (SpineReactNativeView, String)->Unit {
    override fun invoke(view: SpineReactNativeView, atlasFileName: String) {
        Log.d("SpineDebug", "set atlasFileName")
        view.setAtlasFileName(atlasFileName)
        view.loadFromAssets()
    }
}
