/*
 * Drives NativeUtilsModule's bridge methods under Robolectric against a real activity, then checks
 * the platform state each method leaves behind. Before each test, start opens a fresh
 * AppCompatActivity and hands it to the Host rule, so the lazily built module sees that activity.
 * A test can call open again to replace the activity, for a launch intent or for new qualifiers.
 * Methods are reached by reflection through call. Promise methods go through promise, which
 * appends a Result and idles the main looper, so work posted to the UI thread settles before the
 * value is read.
 */
package com.talsaza.mathufo.customplugin.nativeutils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.telephony.TelephonyManager.*
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController.*
import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.bridge.ReadableMap
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.talsaza.mathufo.Host
import com.talsaza.mathufo.R
import com.talsaza.mathufo.Result
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Calls a @ReactMethod the way React Native's bridge does, by reflection (most are private). */
fun call(module: Any, name: String, vararg args: Any?): Any? =
    module.javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(module, *args)

@RunWith(RobolectricTestRunner::class)
class NativeUtilsTest {
    // As a JUnit rule, Host is set up around each test. It supplies the module and the current
    // activity, which resume makes visible to the module.
    @get:Rule val host = Host()
    private lateinit var activity: Activity
    // Lazy, so the lookup happens only after the rule has run and start has resumed the first
    // activity. The same instance is then kept across later open calls in the same test.
    private val utils by lazy { host.module<NativeUtilsModule>("NativeUtilsModule") }

    // Runs the full create, start and resume setup, then makes the result the host's resumed
    // activity, so module calls that read the current activity reach this instance. The intent
    // becomes the activity's own intent, which the getInitialURL check depends on.
    private fun open(intent: Intent = Intent()) {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java, intent).setup().get()
        host.resume(activity)
    }

    /** Calls a method whose last argument is the promise, then runs the UI thread. */
    private fun promise(name: String, vararg args: Any?) =
        Result().also { call(utils, name, *args, it); shadowOf(Looper.getMainLooper()).idle() }
    // Returns only the settled value; where the settle count matters too, use promise directly.
    private fun ask(name: String, vararg args: Any?) = promise(name, *args).value

    // Flattens a window-size map into width and height in dp plus the two size classes, which is
    // the shape every size assertion compares against.
    private fun sizes(m: Any?) = (m as ReadableMap).let { listOf(it.getDouble("widthDp"), it.getDouble("heightDp"),
        it.getString("widthWindowSizeClass"), it.getString("heightWindowSizeClass")) }

    @Before fun start() = open()

    // The looper is idled before the flag is read, so the check holds whether hideNavigationUI
    // sets the flag at once or posts the change to the UI thread.
    @Test fun goesHomeStartsOtherAppsAndHidesNavigation() {
        call(utils, "goSystemHome")
        val home = shadowOf(activity).nextStartedActivity
        assertTrue(home.action == Intent.ACTION_MAIN && home.hasCategory(Intent.CATEGORY_HOME))
        call(utils, "startOtherApp", "com.other", "com.other.Main")
        // flattenToShortString shortens a class in the same package, so package com.other with
        // class com.other.Main reads as com.other/.Main.
        assertEquals("com.other/.Main", shadowOf(activity).nextStartedActivity.component!!.flattenToShortString())
        call(utils, "hideNavigationUI")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
    }

    @Test fun simCardInstallTimeAndClock() {
        val tel = shadowOf(activity.getSystemService(TelephonyManager::class.java))
        // Absent and unknown states count as no SIM. Any other state counts as present, including
        // a locked card that needs a PIN.
        for ((state, has) in listOf(SIM_STATE_ABSENT to false, SIM_STATE_UNKNOWN to false, SIM_STATE_READY to true, SIM_STATE_PIN_REQUIRED to true)) {
            tel.setSimState(state)
            assertEquals("SIM state $state", has, ask("hasSimCard"))
        }
        // The install time is written into the package info that Robolectric keeps. It comes back
        // as a Double because bridge numbers are doubles, hence the trailing .0.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).firstInstallTime = 1_700_000_000_123L
        assertEquals(1_700_000_000_123.0, ask("getDocumentsFolderCreatedDateTime"))
        // Advancing the clock five seconds moves elapsed realtime off its start, so a match shows
        // the module reads the live clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(SystemClock.elapsedRealtime().toDouble(), ask("getElapsedRealtime"))
    }

    @Test fun phoneWindowData() {
        val ext = ask("getAppExtData") as ReadableMap
        // On Robolectric's default portrait phone, orientation 1 is
        // Configuration.ORIENTATION_PORTRAIT. The window is 320 by 470 dp, under both 600 wide and
        // 480 tall, so both classes are COMPACT.
        assertEquals(listOf(48, 1, false), listOf(ext.getInt("navigation_bar_height"), ext.getInt("orientation"), ext.getBoolean("isLandscape")))
        assertEquals(listOf(320.0, 470.0, "COMPACT", "COMPACT"), sizes(ask("computeWindowSizeClasses")))
    }

    // A landscape tablet: orientation 2 is landscape. 1280 dp wide is EXPANDED, and 800 dp tall is
    // MEDIUM because it falls between the 480 and 900 height breakpoints.
    @Config(qualifiers = "w1280dp-h800dp-land-xhdpi")
    @Test fun tabletConstants() {
        // The same data is exported as constants. app_ext_data compares equal to a plain Map,
        // while windowSize is read through sizes as a ReadableMap.
        val constants = utils.constants!!
        assertEquals(mapOf("navigation_bar_height" to 48, "orientation" to 2, "isLandscape" to true), constants["app_ext_data"])
        assertEquals(listOf(1280.0, 800.0, "EXPANDED", "MEDIUM"), sizes(constants["windowSize"]))
    }

    @Test fun sizeClassBreakpoints() {
        // Each pair sits just below or exactly at the breakpoints on both axes together (width 600
        // and 840, height 480 and 900). So 599x479 is COMPACT, 600x480 and 839x899 are MEDIUM, and
        // 840x900 is EXPANDED.
        for ((qualifiers, classes) in listOf("w599dp-h479dp" to "COMPACT", "w600dp-h480dp" to "MEDIUM",
                "w839dp-h899dp" to "MEDIUM", "w840dp-h900dp" to "EXPANDED")) {
            // setQualifiers affects only activities built afterwards, so open must follow it for
            // the module to measure the new size.
            RuntimeEnvironment.setQualifiers(qualifiers)
            open()
            assertEquals(qualifiers, listOf(classes, classes), sizes(ask("computeWindowSizeClasses")).drop(2))
        }
    }

    @Test fun windowInsetsBrightnessAndInitialUrl() {
        // A lambda, so each check reads the decor view's current insets rather than a snapshot.
        val nav = { activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.navigationBars()) }
        val controller = activity.window.insetsController!!
        // Hiding the navigation bars also sets the behaviour that shows them briefly on swipe;
        // passing false brings them back.
        assertEquals(true, ask("setWindowInsetsController", true, "navigationBars"))
        assertTrue(controller.systemBarsBehavior == BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE && !nav())
        assertEquals(true, ask("setWindowInsetsController", false, "navigationBars"))
        assertTrue(nav())
        ask("setWindowInsetsController", true, "isAppearanceLightStatusBars")
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, controller.systemBarsAppearance)
        // The light-bar flags add up: setting the navigation-bar flag keeps the status-bar flag,
        // so the appearance ends as both bits ORed.
        ask("setWindowInsetsController", true, "isAppearanceLightNavigationBars")
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS or APPEARANCE_LIGHT_NAVIGATION_BARS, controller.systemBarsAppearance)
        // Passing false makes the window draw under the system bars, which shows as
        // decorFitsSystemWindows turning false.
        assertEquals(true, ask("setWindowCompat", false))
        assertFalse(activity.window.decorFitsSystemWindows())

        assertEquals(true, ask("resetBrightness")) // no override: nothing written
        // After an override of 0.3, resetBrightness writes -1, which is
        // WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, so the system setting applies
        // again.
        activity.window.attributes = activity.window.attributes.apply { screenBrightness = 0.3f }
        assertEquals(true, ask("resetBrightness"))
        assertEquals(-1f, activity.window.attributes.screenBrightness)

        // The plain intent from start carries no data, so the promise settles exactly once, with a
        // null value.
        assertEquals(1 to null, promise("getInitialURL").let { it.settled to it.value })
        // A VIEW intent with a link replaces the activity, and its data string comes back
        // unchanged.
        open(Intent(Intent.ACTION_VIEW, Uri.parse("mathufo://lesson/7")))
        assertEquals("mathufo://lesson/7", ask("getInitialURL"))
    }

    @Test fun startsAnalytics() {
        call(utils, "initSensorsDataSDK")
        // After initSensorsDataSDK runs, SensorsDataAPI's shared instance points at the server URL
        // from the app's string resources, and the module reports the SDK as initialised.
        assertEquals(activity.getString(R.string.sensors_server_url), SensorsDataAPI.sharedInstance().serverUrl)
        assertEquals(true, ask("isTDAnalyticsSDKInitialized"))
    }
}
