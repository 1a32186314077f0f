/*
 * Stores the loop prop on the view, then calls loadFromAssets.
 */
package expo.modules.spinereactnative

internal object LoopSetter : (SpineReactNativeView, Boolean)->Unit {
    override fun invoke(view: SpineReactNativeView, loop: Boolean) {
        view.setLoop(loop)
        view.loadFromAssets()
    }
}
