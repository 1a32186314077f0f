/*
 * Hosts an on-demand video player inside an Expo view. The init block creates the player, inflates
 * a layout, binds the player to that layout's video surface and registers a listener. Each player
 * callback turns its Bundle payload into a map and sends it through one of the two event
 * dispatchers.
 */
package expo.modules.tencentliteavsdk

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import com.tencent.rtmp.ITXVodPlayListener
import com.tencent.rtmp.TXVodPlayer
import com.tencent.rtmp.ui.TXCloudVideoView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

class ExpoTencentLiteAVSDKView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

  val onNetStatus by EventDispatcher()
  val onPlayEvent by EventDispatcher()

  internal val player : TXVodPlayer
  var playerView: TXCloudVideoView

  init {
    player = TXVodPlayer(appContext.currentActivity)

    val superPlayerView: View = LayoutInflater.from(appContext.currentActivity).inflate(R.layout.superplayer_vod_view, null)
    playerView = superPlayerView.findViewById(R.id.superplayer_cloud_video_view)

    player.setPlayerView(playerView)
    this.addView(superPlayerView)
    player.setVodListener(object : ITXVodPlayListener {
      override fun onPlayEvent(player: TXVodPlayer?, eventId: Int, param: Bundle?) {

        // The event id is always sent, but params is added only when the player supplies a Bundle,
        // so receivers must allow it to be missing.
        val event = mutableMapOf<String, Any>("event" to eventId)
        if (param != null) {
          event["params"] = param.toMap()
        }
        this@ExpoTencentLiteAVSDKView.onPlayEvent(event)

      }

      override fun onNetStatus(player: TXVodPlayer?, status: Bundle?) {
        // A null status still fires the event, with an empty map.
        this@ExpoTencentLiteAVSDKView.onNetStatus(if (status !== null) status.toMap() else emptyMap())
      }
    })
  }
}
