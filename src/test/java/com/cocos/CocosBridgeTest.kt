/*
 * Robolectric tests of the Cocos bridge as JS and the engine see it, driven through the Host
 * rule's modules, events and resumed activity. The engine records each script it runs in
 * Cocos2dxJavascriptJavaBridge.evaluated, runs GL posts in order and counts render requests. Each
 * test calls CocosViewModule or CocosModuleManager and then reads those records. The created flag,
 * the command queue and the evaluated list are shared across tests, so start() resets them before
 * each one.
 */
package com.cocos

import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import cn.thinkingdata.analytics.TDAnalytics
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.talsaza.mathufo.Host
import com.talsaza.mathufo.Result
import com.tencent.mmkv.MMKV
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.cocos2dx.lib.Cocos2dxViewLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CocosBridgeTest {
    @get:Rule val host = Host()
    private lateinit var cocos: CocosViewModule

    @Before fun start() {
        cocos = host.module("CocosViewModule")
        // CocosViewModule's statics and the engine's scripts outlive a test in this sandbox: replay
        // what an earlier test left queued, then start with Cocos not created and no scripts run.
        cocos.runCacheCmd()
        // The GL thread must finish before the list is cleared, because replayed scripts run
        // there; clearing first would let them land in this test's list.
        awaitGL()
        CocosViewModule.is_cocos_created = false
        synchronized(Cocos2dxJavascriptJavaBridge.evaluated) { Cocos2dxJavascriptJavaBridge.evaluated.clear() }
    }

    private fun awaitGL() {
        val done = CountDownLatch(1)
        // GL posts run in order, so once this marker runs, everything posted before it has run
        // too. The 5 s limit fails the test rather than letting it hang.
        Cocos2dxViewLayout.getInstance().runOnGLThread { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
    }

    /** The scripts the engine has run, once the GL thread has done what was posted before. */
    private fun scripts(): List<String> {
        awaitGL()
        // A copy is taken under the lock, because the GL thread may still be adding to the list.
        return synchronized(Cocos2dxJavascriptJavaBridge.evaluated) { Cocos2dxJavascriptJavaBridge.evaluated.toList() }
    }

    /** React Native calls modules from its own thread; what must reach the UI thread waits for the main looper. */
    private fun fromJs(call: () -> Unit) {
        var failure: Throwable? = null
        // Off the main thread, runOnUiThread posts its work instead of running it inline, so UI
        // work stays queued until idleUi. A failure on the worker thread is rethrown here so the
        // test sees it.
        Thread { try { call() } catch (e: Throwable) { failure = e } }.apply { start() }.join()
        failure?.let { throw it }
    }

    private fun idleUi() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun commandsQueueUntilCocosIsCreatedThenReplayInOrder() {
        cocos.callCocosGod("a", "b", 7)
        cocos.callCocosGod("say \"hi\"\u2028\u2029", null, 8)
        assertEquals(emptyList<String>(), scripts())

        // runCacheCmd replays the queue in call order and marks Cocos as created, so the next call
        // runs at once.
        cocos.runCacheCmd()
        cocos.callCocosGod("next", "{}", 9)
        assertEquals(listOf(
            "window.g_rnGodCallback(\"a\",\"b\",7)",
            "window.g_rnGodCallback(\"say \\\"hi\\\"\\u2028\\u2029\",\"null\",8)",
            "window.g_rnGodCallback(\"next\",\"{}\",9)"), scripts())

        // A second replay adds nothing, because the first one emptied the queue.
        cocos.runCacheCmd()
        assertEquals(3, scripts().size)
    }

    @Test fun engineCallsReachJsAsCocosEvent() {
        // With no module instance recorded, engine calls are dropped rather than queued. Only the
        // call made after host.nativeModules() produces an event.
        CocosViewModule::class.java.getDeclaredField("sCocosViewModule").apply { isAccessible = true }.set(null, null)
        CocosModuleManager.cocosGod("openLesson", "{\"id\":7}", "3,4")
        assertEquals(emptyList<Any?>(), host.eventsNamed("CocosEvent"))

        host.nativeModules()
        CocosModuleManager.cocosGod("openLesson", "{\"id\":7}", "3,4")
        assertEquals(listOf(JavaOnlyMap.of("fName", "openLesson", "fParam", "{\"id\":7}", "callbackIds", "3,4")),
            host.eventsNamed("CocosEvent"))
    }

    @Test fun scriptErrorIsReportedAndCocosReset() {
        val sent = mutableListOf<SentryEvent>()
        Sentry.init { options ->
            options.dsn = "http://key@127.0.0.1:1/1"
            // Returning null from beforeSend collects each event here and sends nothing.
            options.beforeSend = SentryOptions.BeforeSendCallback { event, _ -> sent.add(event); null }
        }
        cocos.runCacheCmd()
        try {
            CocosModuleManager.jsExceptionReport("main.js:3", "x is undefined", "at f (main.js:3)")
        } finally {
            // Sentry is closed in finally, so it does not stay initialised for later tests if the
            // report throws.
            Sentry.close()
        }

        assertEquals("error", TDAnalytics.trackedEvents.last())
        val reason = TDAnalytics.trackedProperties.last().getString("fail_reason")
        for (value in listOf("main.js:3", "x is undefined", "at f (main.js:3)")) assertTrue(reason, reason.contains(value))
        val event = sent.single()
        assertEquals("CocosJSException", event.throwable!!.message)
        assertEquals(listOf("main.js:3", "x is undefined", "at f (main.js:3)"),
            listOf("location", "message", "stack").map { event.getExtra(it) })
        // The reset event carries callbackId -1 and an empty fParam, unlike engine calls, which
        // carry callbackIds.
        assertEquals(listOf(JavaOnlyMap.of("fName", "resetCocos", "fParam", "", "callbackId", -1)),
            host.eventsNamed("CocosEvent"))

        // The report also clears the created state, so this call runs no script.
        cocos.callCocosGod("a", "b", 1)
        assertEquals(emptyList<String>(), scripts())
    }

    @Test fun loadingCoverFollowsTheLoadHooks() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.resume(activity)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        fun cover(): View? = (0 until content.childCount).map { content.getChildAt(it) }
            .firstOrNull { it is FrameLayout && it.getChildAt(0) is ProgressBar }

        fromJs { cocos.appLoadStart() }
        // The cover is not there yet: it was posted to the main looper, which only idleUi runs.
        assertNull(cover())
        idleUi()
        val progress = (cover() as FrameLayout).getChildAt(0)
        assertEquals(Gravity.CENTER, (progress.layoutParams as FrameLayout.LayoutParams).gravity)

        fromJs { cocos.appLoadEnd() }
        idleUi()
        assertNull(cover())

        fromJs { cocos.appLoadStart() }
        idleUi()
        // setLoadingPageMount removes the cover just as appLoadEnd does.
        fromJs { cocos.setLoadingPageMount() }
        idleUi()
        assertNull(cover())
    }

    @Test fun engineViewAndLifecycleCalls() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.resume(activity)
        val renders = Cocos2dxViewLayout.getInstance().renderRequests
        for (call in listOf(cocos::onResume, cocos::onPause, cocos::update)) {
            assertEquals(true, Result().also { call(it) }.value)
        }
        // Exactly one of the three calls asked the engine to render.
        assertEquals(renders + 1, Cocos2dxViewLayout.getInstance().renderRequests)
        val size = Result()
        fromJs { cocos.updateViewSize(320.0, 480.0, size) }
        // updateViewSize settles on the UI thread, so its promise stays open until idleUi.
        assertEquals(0, size.settled)
        idleUi()
        assertEquals(true, size.value)
        assertEquals(1, Result().also { cocos.isLoadingFinish(it) }.value)
        cocos.setMultipleTouchEnabled(true)
        assertTrue(CocosViewModule.isMultipleTouchEnabled)

        val manager = host.viewManager<RNCocosViewManager>("RNCocosView")
        val themed = ThemedReactContext(host.context, activity)
        val first = manager.createView(1, themed, null, null, null)
        assertSame(Cocos2dxViewLayout.getInstance().layout, first)
        // Every createView returns the engine's single layout, so two tags share one view.
        assertSame(first, manager.createView(2, themed, null, null, null))
        // Base view props such as alpha reach that shared layout through the manager.
        manager.updateProperties(first, ReactStylesDiffMap(JavaOnlyMap.of("alpha", 0.5)))
        assertEquals(0.5f, first.alpha)
    }

    @Test fun itemsLiveInMmkv() {
        val items = CocosModuleManager.getInstance()
        // A missing key reads as an empty string or as false.
        assertEquals("", items.getItem("token"))
        assertFalse(items.getBooleanItem("sound"))
        items.setItem("token", "abc")
        // This value is written straight to MMKV's default instance yet read back through
        // CocosModuleManager, which shows the items are stored there.
        MMKV.defaultMMKV().encode("sound", true)
        assertEquals("abc", items.getItem("token"))
        assertTrue(items.getBooleanItem("sound"))
        items.removeAllItems()
        assertEquals("", items.getItem("token"))
        assertFalse(items.getBooleanItem("sound"))
    }
}
