/*
 * Turns a render-mode name into an integer for the view's player: full-fill gives 0, while
 * adjust-resolution or any other string gives 1.
 */
package expo.modules.tencentliteavsdk

internal object RenderModeProp : (ExpoTencentLiteAVSDKView, String) -> Unit {
  override fun invoke(view: ExpoTencentLiteAVSDKView, renderMode: String) {
    val renderModeValue: Int = when (renderMode) {
      "RENDER_MODE_ADJUST_RESOLUTION" -> 1
      "RENDER_MODE_FULL_FILL_SCREEN" -> 0
      else -> 1
    }
    view.player.setRenderMode(renderModeValue)
  }
}
