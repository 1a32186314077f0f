/*
 * Builds the given auth params and starts VOD playback on the view's player.
 */
package expo.modules.tencentliteavsdk

internal object StartVodPlayProp : (ExpoTencentLiteAVSDKView, RNTXPlayerAuthParams) -> Unit {
  override fun invoke(view: ExpoTencentLiteAVSDKView, prop: RNTXPlayerAuthParams) {
    view.player.startVodPlay(prop.build())
  }
}
