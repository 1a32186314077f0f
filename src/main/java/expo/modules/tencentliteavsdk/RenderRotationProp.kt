package expo.modules.tencentliteavsdk

internal object RenderRotationProp : (ExpoTencentLiteAVSDKView, String) -> Unit {
  override fun invoke(view: ExpoTencentLiteAVSDKView, renderRotation: String) {
    // Rotation in degrees: portrait is 0, landscape (and anything unknown) is 270
    val rotation = when (renderRotation) {
      "RENDER_ROTATION_PORTRAIT" -> 0
      "RENDER_ROTATION_LANDSCAPE" -> 270
      else -> 270
    }
    // Matching is exact and case-sensitive, so lowercase names also get the landscape value of
    // 270.
    view.player.setRenderRotation(rotation)
  }
}
