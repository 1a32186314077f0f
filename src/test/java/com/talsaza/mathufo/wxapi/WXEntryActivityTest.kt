/*
 * Checks how WXEntryActivity routes what WeChat delivers to it. fromWeChat builds the request or
 * response bundle plus the token, content, version, package and checksum extras, then only creates
 * the activity, so all routing must happen during create. A show-message request either starts
 * MainActivity with the message's ext as a VIEW link, or, when the app's task is running, goes to
 * the registered RCTWeChat module as a WeChat_Resp event. Other requests leave the activity open,
 * and responses finish it.
 */
package com.talsaza.mathufo.wxapi

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReadableMap
import com.talsaza.mathufo.Host
import com.talsaza.mathufo.MainActivity
import com.talsaza.mathufo.PortraitActivity
import com.tencent.mm.opensdk.channel.a.b as MMessageChecksum
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.wechatlib.WeChatLibModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The SDK's classes carry no stack map frames; Robolectric's instrumentation writes them.
@Config(instrumentedPackages = ["com.tencent.mm.opensdk"])
@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    @get:Rule val host = Host()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The messageExt every show-message request carries; each route must pass it on unchanged.
     */
    private val ext = "mathufo://lesson/7"

    /** An intent as WeChat sends it: the request's bundle and the SDK's own checksum extras. */
    private fun fromWeChat(toBundle: (Bundle) -> Unit): WXEntryActivity {
        val content = "weixin://sendreq?appid=YOUR_WECHAT_APP_ID"
        val intent = Intent(app, WXEntryActivity::class.java).putExtras(Bundle().also(toBundle))
            .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
            .putExtra(ConstantsAPI.CONTENT, content).putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
            .putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
            .putExtra(ConstantsAPI.CHECK_SUM, MMessageChecksum.a(content, Build.SDK_INT, "com.tencent.mm"))
        // Only create runs, so every assertion sees what the activity did while being created.
        return Robolectric.buildActivity(WXEntryActivity::class.java, intent).create().get()
    }

    /**
     * Returns toBundle bound to a fresh request whose message carries only messageExt, for
     * fromWeChat to fill its bundle with.
     */
    private fun showMessage(): (Bundle) -> Unit =
        ShowMessageFromWX.Req().apply { message = WXMediaMessage().apply { messageExt = ext } }::toBundle

    @Test fun showMessageOpensMainActivityWithMessageExt() {
        val entry = fromWeChat(showMessage())
        // The routed intent names MainActivity directly, with ACTION_VIEW and the ext as its data.
        // The entry activity finishes after handing the intent on.
        val next = shadowOf(entry).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals(ext, next.dataString)
        assertTrue(entry.isFinishing)
    }

    @Test fun otherRequestStaysAndResponseFinishes() {
        // A launch request is neither routed nor finished. A send response with errCode 0 finishes
        // without starting anything.
        val launch = fromWeChat(LaunchFromWX.Req()::toBundle)
        assertNull(shadowOf(launch).nextStartedActivity)
        assertFalse(launch.isFinishing)
        val resp = fromWeChat(SendMessageToWX.Resp().apply { errCode = 0 }::toBundle)
        assertNull(shadowOf(resp).nextStartedActivity)
        assertTrue(resp.isFinishing)
    }

    @Test fun runningMainTaskHandsIntentToWeChatModule() {
        val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The activity manager reports a single running task whose base is PortraitActivity. In
        // that case the entry activity sends the message to the module instead of starting
        // MainActivity.
        shadowOf(manager).setTasks(listOf(ActivityManager.RunningTaskInfo().apply {
            baseActivity = ComponentName(app, PortraitActivity::class.java) // MainActivity has routed and finished
        }))
        val wechat = host.module<WeChatLibModule>("RCTWeChat")
        // The module is initialised and registered before the entry activity is created, so it is
        // ready when the message arrives.
        wechat.initialize()
        try {
            wechat.registerApp("YOUR_WECHAT_APP_ID", "", Callback { })
            val entry = fromWeChat(showMessage())
            assertNull(shadowOf(entry).nextStartedActivity)
            assertTrue(entry.isFinishing)
            // Exactly one WeChat_Resp event is emitted, and it carries the messageExt under the
            // key country.
            val event = host.eventsNamed("WeChat_Resp").single() as ReadableMap
            assertEquals(ext, event.getString("country"))
        } finally {
            // Placed in finally so the teardown runs even when an assertion fails.
            @Suppress("DEPRECATION") wechat.onCatalystInstanceDestroy()
        }
    }
}
