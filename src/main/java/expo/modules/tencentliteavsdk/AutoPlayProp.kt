/*
 * Passes the boolean autoPlay value unchanged to the view's player setAutoPlay.
 */
package expo.modules.tencentliteavsdk

internal object AutoPlayProp : (ExpoTencentLiteAVSDKView, Boolean) -> Unit {
  override fun invoke(view: ExpoTencentLiteAVSDKView, autoPlay: Boolean) {
    view.player.setAutoPlay(autoPlay)
  }
}
