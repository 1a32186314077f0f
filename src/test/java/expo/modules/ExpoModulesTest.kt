/*
 * Tests Expo modules through the React bridge adapter: the Spine animation view, the
 * ExpoTencentLiteAVSDK player view, the WebDAV server module and the one-login custom views.
 * Before each test, expoHost builds what the host would give Expo. That is a mocked
 * UIManagerModule whose event dispatcher records view events in viewEvents, an InternalModule that
 * resolves view tags from views, and a bridge-style emitter for module events. view creates views
 * and records them by tag, so functions called by tag through call can reach them, and set changes
 * props later. Both go through the adapter's view manager.
 */
package expo.modules

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.*
import androidx.appcompat.app.AppCompatActivity
import com.esotericsoftware.spine.android.SpineController
import com.esotericsoftware.spine.android.SpineView
import com.esotericsoftware.spine.android.bounds.Bounds
import com.facebook.react.bridge.*
import com.facebook.react.uimanager.*
import com.facebook.react.uimanager.events.*
import com.talsaza.mathufo.Host
import com.talsaza.mathufo.Result
import com.tencent.rtmp.TXLiveBase
import expo.modules.adapters.react.NativeModulesProxy
import expo.modules.core.interfaces.InternalModule
import expo.modules.core.interfaces.services.UIManager
import expo.modules.geetestonelogin.RNCustomView
import expo.modules.geetestonelogin.toMap
import expo.modules.kotlin.KPromiseWrapper
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.types.TypeConverterProviderImpl
import expo.modules.spinereactnative.SpineReactNativeView
import expo.modules.tencentliteavsdk.ExpoTencentLiteAVSDKView
import expo.modules.tencentliteavsdk.R
import expo.modules.webdavserver.ExpoWebdavServerView
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import kotlin.reflect.typeOf

@RunWith(RobolectricTestRunner::class)
class ExpoModulesTest {
    @get:Rule val host = Host()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Assigned first in expoHost, because appContext reads through it.
     */
    private lateinit var proxy: NativeModulesProxy
    private val appContext get() = proxy.kotlinInteropModuleRegistry.appContext
    /**
     * Views by React tag. The mocked UIManager resolves tags from this map, so a view must be
     * created with view before a function can address it.
     */
    private val views = mutableMapOf<Int, View>()
    /**
     * Tag, name and payload of each view event the mocked dispatcher delivers, in delivery order.
     */
    private val viewEvents = mutableListOf<Triple<Int, String, ReadableMap>>()

    /** Expo's host part: view tags the legacy UIManager resolves, and React's event dispatcher for view events. */
    @Before fun expoHost() {
        proxy = host.module("NativeUnimoduleProxy")
        // Each dispatched event runs at once against an emitter that records it, so view events
        // become visible to the test synchronously.
        val dispatcher = Mockito.mock(EventDispatcher::class.java)
        Mockito.doAnswer { (it.arguments[0] as Event<*>).dispatch(object : RCTEventEmitter {
            override fun receiveEvent(tag: Int, name: String, data: WritableMap?) { viewEvents += Triple(tag, name, data!!) }
            override fun receiveTouches(name: String, touches: WritableArray, changed: WritableArray) {}
        }) }.`when`(dispatcher).dispatchEvent(Mockito.any())
        val uiManager = Mockito.mock(UIManagerModule::class.java)
        Mockito.`when`(uiManager.eventDispatcher).thenReturn(dispatcher)
        val catalyst = host.context.catalystInstance
        // Lookups of UIManagerModule, and of the proxy by name, through the host's catalyst
        // instance return these objects.
        Mockito.`when`(catalyst.getNativeModule(UIManagerModule::class.java)).thenReturn(uiManager)
        Mockito.`when`(catalyst.getNativeModule("NativeUnimoduleProxy")).thenReturn(proxy)
        // One mock serves both as an InternalModule to register and as a UIManager.
        // exportedInterfaces names UIManager, and resolveView answers from views, giving null for
        // an unknown tag.
        val tags = Mockito.mock(InternalModule::class.java, Mockito.withSettings().extraInterfaces(UIManager::class.java))
        Mockito.doReturn(listOf(UIManager::class.java)).`when`(tags).exportedInterfaces
        Mockito.`when`((tags as UIManager).resolveView(Mockito.anyInt())).thenAnswer { views[it.arguments[0]] }
        appContext.legacyModuleRegistry.registerInternalModule(tags)
        // Module events go to JS through JSI, which is not here: send them the bridge's way, to RCTDeviceEventEmitter.
        val emitter = Module::class.java.getDeclaredField("moduleEventEmitter\$delegate").apply { isAccessible = true }
        // moduleEventEmitter is a Kotlin lazy, so its delegate field is overwritten with lazyOf
        // the callback invoker, a Lazy that is already initialised.
        host.expoModules().forEach { emitter.set(it.module, lazyOf(appContext.callbackInvoker)) }
    }

    /**
     * Calls an async module function with a KPromiseWrapper around a Result. It fails the test
     * unless the promise has settled exactly once, without rejection, by the time the holder's
     * call returns.
     */
    private fun call(module: String, fn: String, vararg args: Any?): Any? {
        val result = Result()
        host.expoModules().getModuleHolder(module)!!.call(fn, JavaOnlyArray.of(*args), KPromiseWrapper(result))
        assertNull(result.rejection)
        assertEquals(1, result.settled)
        return result.value
    }

    @Suppress("UNCHECKED_CAST")
    private fun manager(module: String) = proxy.kotlinInteropModuleRegistry.exportViewManagers()
        .first { it.name == "ViewManagerAdapter_$module" } as ViewManager<View, *>

    @Suppress("UNCHECKED_CAST")
    private fun <V : View> view(module: String, tag: Int, vararg props: Any?, base: Context = app): V = manager(module)
        .createView(tag, ThemedReactContext(host.context, base), ReactStylesDiffMap(JavaOnlyMap.of(*props)), null, null)
        .also { views[tag] = it } as V

    private fun set(module: String, view: View, vararg props: Any?) =
        manager(module).updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*props)))

    private fun events(tag: Int, name: String) = viewEvents.filter { it.first == tag && it.second == name }.map { it.third }
    /**
     * Names of the animations that finished on a view, taken from its topAnimationsFinish events,
     * oldest first.
     */
    private fun finished(tag: Int) = events(tag, "topAnimationsFinish").map { it.getString("animationName") }
    /**
     * Half a second is longer than the test animations, which last at most 0.2 s.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    /**
     * Reads a private field by reflection, for player and controller state not otherwise exposed
     * to the test.
     */
    private fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    private fun spineFiles(dir: File) {
        dir.mkdirs()
        // A minimal atlas: one 4 by 4 page holding a single region.
        File(dir, "hero.atlas").writeText("hero.png\nsize: 4,4\nbody-red\n  bounds: 0,0,4,4\n")
        fun skin(name: String) = """{"name":"$name","attachments":{"body":{"body":{"name":"body-$name","width":4,"height":4}}}}"""
        fun move(time: Double) = """{"bones":{"root":{"translate":[{"y":0},{"time":$time,"y":5}]}}}"""
        // Two skins that differ only in the body attachment, and two animations that move the root
        // by 5 in y over 0.1 s and 0.2 s, short enough for idle to finish both.
        File(dir, "hero.json").writeText("""{"bones":[{"name":"root"}],"slots":[{"name":"body","bone":"root","attachment":"body"}],
            "skins":[${skin("red")},${skin("blue")}],"animations":{"jump":${move(0.1)},"walk":${move(0.2)}}}""")
    }

    @Test fun spineViewPlaysFromFilesAndIsDrivenByTag() {
        spineFiles(File(app.filesDir, "spine"))
        val v = view<SpineReactNativeView>("SpineReactNative", 3, "padding", JavaOnlyArray.of(1, 2, 3, 4), "assetsPath", "spine/",
            "atlasFileName", "hero.atlas", "skeletonFileName", "hero.json", "animationName", "jump", "loop", false)
        // The SpineView, the first child, already has computed bounds when createView returns,
        // because all the file props were given at creation.
        assertEquals(Bounds(-4.0, -3.0, 6.0, 4.0), (v.getChildAt(0) as SpineView).computedBounds)
        idle()
        // Only the initial jump has finished; with loop false it stops after one pass.
        assertEquals(listOf("jump"), finished(3))
        // Arguments are the tag, track 0, the animation name and loop. The tag reaches the view
        // through the mocked UIManager.
        call("SpineReactNative", "setAnimation", 3, 0, "walk", false)
        idle()
        assertEquals(listOf("jump", "walk"), finished(3))
        val skeleton = (field(v, "spineController") as SpineController).skeleton
        // After each toggle the body slot's attachment name is read, recording what each skin left
        // in place.
        val skins = listOf("red", "blue", "green").map { call("SpineReactNative", "toggleSkin", 3, it); skeleton.findSlot("body").attachment.name }
        assertEquals(listOf("body-red", "body-blue", "body-blue"), skins) // a skin the skeleton lacks changes nothing
        // While the view is paused, a newly set animation does not finish, so the count stays at
        // 2. play resumes it, and it finishes as the third entry.
        call("SpineReactNative", "pause", 3)
        call("SpineReactNative", "setAnimation", 3, 0, "jump", false)
        idle()
        assertEquals(2, finished(3).size)
        call("SpineReactNative", "play", 3)
        idle()
        assertEquals(listOf("jump", "walk", "jump"), finished(3))
        // Another character, whose animations have other names.
        File(app.filesDir, "spine/hero.json").run { File(parentFile, "imp.json").writeText(readText().replace("jump", "hop")) }
        set("SpineReactNative", v, "animationName", "hop", "skeletonFileName", "imp.json")
        idle()
        // hop exists only in imp.json, so its finishing shows that changing the skeleton file and
        // animation name together reloaded the view.
        assertEquals("hop", finished(3).last())
    }

    @Test fun spineLoadsOnceAllPropsAreSetFromAssetsWhenNotInFiles() {
        val apk = File(app.cacheDir, "apk")
        // Asset paths resolve under apk, and the view adds the prefix
        // local_assets/resources_in_writablepath to assetsPath, as the verify below expects.
        spineFiles(File(apk, "local_assets/resources_in_writablepath/anim"))
        val assets = Mockito.mock(AssetManager::class.java)
        Mockito.`when`(assets.open(Mockito.anyString())).thenAnswer { File(apk, it.getArgument<String>(0)).inputStream() }
        val base = object : ContextWrapper(app) { override fun getAssets() = assets }
        val v = view<SpineReactNativeView>("SpineReactNative", 5, "padding", JavaOnlyArray.of(0, 0, 0, 0), base = base)
        for ((name, value) in listOf("assetsPath" to "anim/", "animationName" to "walk", "atlasFileName" to "hero.atlas", "skeletonFileName" to "hero.json")) {
            set("SpineReactNative", v, name, value)
        }
        idle()
        // With loop still unset, the view has not loaded, which shows as the AssetManager not
        // being touched at all.
        Mockito.verifyNoInteractions(assets)
        call("SpineReactNative", "toggleSkin", 5, "red") // not loaded yet: nothing happens
        set("SpineReactNative", v, "loop", false)
        idle()
        // Setting loop, the last missing prop, triggers the load. The skeleton is read from assets
        // because there is no copy under filesDir/anim.
        Mockito.verify(assets).open("local_assets/resources_in_writablepath/anim/hero.json")
        assertEquals(listOf("walk"), finished(5))
    }

    @Test fun tencentViewPropsAndFunctionsReachThePlayer() {
        host.resume(Robolectric.buildActivity(AppCompatActivity::class.java).setup().get())
        // setLicence is a sync function; it passes the URL and key on to TXLiveBase, whose private
        // fields hold them.
        host.expoModules().getModuleHolder("ExpoTencentLiteAVSDK")!!.callSync("setLicence", JavaOnlyArray.of("KEY", "https://licence"))
        assertEquals(listOf("https://licence", "KEY"), listOf("mLicenceUrl", "mLicenceKey").map { field(TXLiveBase.getInstance(), it) })
        val v = view<ExpoTencentLiteAVSDKView>("ExpoTencentLiteAVSDK", 7, "isAutoPlay", false, "isMute", true,
            "renderMode", "RENDER_MODE_FULL_FILL_SCREEN", "renderRotation", "RENDER_ROTATION_PORTRAIT")
        // The view's player view is the same instance that its layout holds by id and that the
        // player keeps.
        assertSame(v.playerView, v.findViewById(R.id.superplayer_cloud_video_view))
        assertSame(v.playerView, field(v.player, "mPlayerView"))
        val state = { listOf("mAutoPlay", "mMute", "mRenderMode", "mRenderRotation").map { field(v.player, it) } }
        // Initial props arrive through createView: autoplay off and mute on, and both named render
        // constants map to 0.
        assertEquals(listOf(false, true, 0, 0), state())
        set("ExpoTencentLiteAVSDK", v, "renderMode", "fill", "renderRotation", "RENDER_ROTATION_LANDSCAPE")
        // renderMode fill maps to 1 and a landscape rotation to 270, while autoplay and mute keep
        // the values set at creation.
        assertEquals(listOf(false, true, 1, 270), state())
        val m = "ExpoTencentLiteAVSDK"
        for (fn in listOf("resume", "pause")) call(m, fn, 7)
        call(m, "seek", 7, 12.5)
        call(m, "setBitrateIndex", 7, 2)
        assertEquals(true, call(m, "enableHWAcceleration", 7, true))
        // seek's Double reaches the player as a Float, 12.5f.
        assertEquals(listOf(12.5f, 2, true), listOf("mPosition", "mBitrateIndex", "mHardwareDecode").map { field(v.player, it) })
        assertEquals(0, (call(m, "supportedBitrates", 7) as ReadableArray).size())
        // stop and resetPlayer each resolve 0.
        assertEquals(listOf(0, 0), listOf(call(m, "stop", 7, false), call(m, "resetPlayer", 7)))
    }

    @Test fun tencentPlayIsRefusedByTheLicenceServer() {
        host.resume(Robolectric.buildActivity(AppCompatActivity::class.java).setup().get())
        view<View>("ExpoTencentLiteAVSDK", 9, "source", JavaOnlyMap.of("appId", 1400, "fileId", "f1"))
        call("ExpoTencentLiteAVSDK", "play", 9, JavaOnlyMap.of("appId", 1500, "fileId", "f2"))
        val played = events(9, "topPlayEvent")
        // Both the source prop at creation and the play call attempt playback. Each produces a
        // topPlayEvent with code -5 whose EVT_MSG ends in that attempt's appId, 1400 and then
        // 1500.
        assertEquals(listOf(-5, -5), played.map { it.getInt("event") })
        val messages = played.map { it.getMap("params")!!.getString("EVT_MSG")!! }
        assertTrue(messages.toString(), messages[0].endsWith("1400") && messages[1].endsWith("1500"))
        assertEquals(false, call("ExpoTencentLiteAVSDK", "isPlaying", 9))
    }

    @Test fun webdavServesADirectoryAndEmitsOnChange() {
        val dir = File(app.filesDir, "dav")
        // Serves the given directory and resolves its base URL, which ends in a slash so paths can
        // be appended to it.
        val url = call("ExpoWebdavServer", "webdav", dir.path) as String
        val http = OkHttpClient()
        // Every request carries Depth 1 and a Destination header, which defaults to the base URL;
        // methods that don't use them still receive them.
        fun send(method: String, path: String, body: String? = null, destination: String = "") = http.newCall(Request.Builder().url(url + path)
            .method(method, body?.toRequestBody()).header("Depth", "1").header("Destination", url + destination).build()).execute().use { it.code to it.body!!.string() }
        assertEquals(201, send("PUT", "a.txt", "hello").first)
        val (code, xml) = send("PROPFIND", "")
        assertEquals(207, code)
        // PROPFIND lists a.txt with its length of 5 bytes.
        assertTrue(xml, "<D:href>/a.txt</D:href>" in xml && "<D:getcontentlength>5</D:getcontentlength>" in xml)
        assertEquals(200 to "hello", send("GET", "a.txt"))
        // This PUT promises 10 bytes but sends only 4, and the GET that follows shows a.txt still
        // holds hello.
        java.net.URL(url).let { java.net.Socket(it.host, it.port) }.use { s -> // the client goes away halfway through its upload
            s.getOutputStream().write("PUT /a.txt HTTP/1.1\r\nContent-Length: 10\r\n\r\nhalf".toByteArray())
            s.shutdownOutput()
            s.getInputStream().readBytes()
        }
        assertEquals(200 to "hello", send("GET", "a.txt"))
        // Creating d and a file inside it both succeed, while moving the file onto its own parent
        // directory is refused with 403.
        assertEquals(listOf(201, 201, 403), listOf(send("MKCOL", "d"), send("PUT", "d/x", "x"), send("MOVE", "d/x", destination = "d")).map { it.first })
        assertTrue(File(dir, "d/x").isFile)

        call("ExpoWebdavServer", "setValueAsync", "v1")
        // The onChange event reaches the host's event list through the bridge-style emitter
        // installed in expoHost.
        assertEquals(listOf(mapOf("value" to "v1")), host.eventsNamed("onChange").map { (it as ReadableMap).toHashMap() })
        assertTrue(view<View>("ExpoWebdavServer", 11, "name", "dav") is ExpoWebdavServerView)
    }

    @Test fun oneLoginCustomViewsAndJsonMaps() {
        fun custom(vararg fields: Any?) =
            TypeConverterProviderImpl.obtainTypeConverter(typeOf<RNCustomView>()).convert(JavaOnlyMap.of(*fields)) as RNCustomView
        val clicks = mutableListOf<Int>()
        val margin = JavaOnlyMap.of("left", 1, "top", 4, "right", 2, "bottom", 3)
        val text = custom("text", "Hi", "color", Color.RED, "textSize", 20, "width", 100, "height", 40, "margin", margin,
            "onClick", JavaOnlyMap.of("callbackId", 9)).build(app) { id, _ -> clicks += id } as TextView
        assertEquals(listOf("Hi", Color.RED, 20f), listOf(text.text.toString(), text.currentTextColor, text.textSize))
        val fixed = text.layoutParams as FrameLayout.LayoutParams
        // With width and height given, the params take the fixed 100 by 40 size and the left
        // margin stays 0 even though margin is given. The image below, which has no size, applies
        // all four margins.
        assertEquals(listOf(100, 40, 0), listOf(fixed.width, fixed.height, fixed.leftMargin))
        text.performClick()
        assertEquals(listOf(9), clicks)

        val image = custom("imageResourceName", "abc_ab_share_pack_mtrl_alpha", "margin", margin).build(app) { _, _ -> } as ImageView
        // imageResourceName is looked up as a drawable in the app's resources, so the image is
        // created from that drawable's id.
        assertEquals(com.talsaza.mathufo.R.drawable.abc_ab_share_pack_mtrl_alpha, shadowOf(image.drawable).createdFromResId)
        val lp = image.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(1, 4, 2, 3), listOf(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin))
        // A typeface file that does not exist makes build throw rather than fall back.
        assertThrows(RuntimeException::class.java) { custom("text", "x", "typeface", "fonts/none.ttf").build(app) { _, _ -> } }

        // toMap turns nested JSON objects and arrays into maps and lists, keeping JSON null as
        // Kotlin null at every depth.
        assertEquals(mapOf("a" to mapOf("b" to listOf(1, null, listOf("c"), mapOf("d" to true))), "e" to null),
            JSONObject("""{"a":{"b":[1,null,["c"],{"d":true}]},"e":null}""").toMap())
    }
}
