/*
 * Forwards the boolean mute value unchanged to the view's player.
 */
package expo.modules.tencentliteavsdk

internal object MuteProp : (ExpoTencentLiteAVSDKView, Boolean) -> Unit {
  override fun invoke(view: ExpoTencentLiteAVSDKView, mute: Boolean) {
    view.player.setMute(mute)
  }
}
