package com.talsaza.mathufo.wxapi

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.talsaza.mathufo.MainActivity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.wechatlib.WeChatLibModule

class WXEntryActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
    // Every running task is scanned; the loop stops at the first one whose root activity is one of
    // the app's screens (MainActivity finishes once it has routed, leaving the screen it opened).
    val runningTasks = activityManager.getRunningTasks(Int.MAX_VALUE)

    var mainActivityTaskInfo: ActivityManager.RunningTaskInfo? = null

    for (task in runningTasks) {
      val baseActivityName = task.baseActivity?.className
      Log.d("TAG", "Base activity name: $baseActivityName")
      // Matched by fully qualified class name string, so moving or renaming these activities stops
      // this match.
      if (baseActivityName in listOf("com.talsaza.mathufo.MainActivity",
          "com.talsaza.mathufo.PortraitActivity", "com.talsaza.mathufo.LandscapeActivity")) {
        mainActivityTaskInfo = task
        break
      }
    }
    // Without a running app task, handle the WeChat intent here and
    // launch MainActivity with the message's deep link; otherwise hand it to the module.
    if (mainActivityTaskInfo == null) {
      WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
        .handleIntent(intent, object : IWXAPIEventHandler {
          override fun onReq(req: BaseReq?) {
            // Only show-message requests launch MainActivity; other request types neither launch
            // nor finish here.
            if (req?.type == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
              if (req is ShowMessageFromWX.Req) {
                val messageExt = req.message.messageExt
                Log.d("jdoe messageExt", messageExt)
                val data = Intent()
                data.action = Intent.ACTION_VIEW
                data.setClass(this@WXEntryActivity, MainActivity::class.java)
                // messageExt becomes the ACTION_VIEW data URI that MainActivity receives.
                data.data = Uri.parse(messageExt)
                startActivity(data)
                finish()
              }

            }
          }

          override fun onResp(resp: BaseResp?) {
            finish()
          }

        })
    } else {
      // With the app already running, the module gets the raw intent and this activity closes
      // at once.
      WeChatLibModule.handleIntent(intent)
      finish()
    }

  }
}
