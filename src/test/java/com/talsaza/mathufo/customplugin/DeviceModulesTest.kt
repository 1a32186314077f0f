/*
 * Tests the device-facing native modules under Robolectric shadows. They cover network state from
 * ConnectivityManager, the HTTP DNS switch of React Native's OkHttp client, haptic effects, the
 * notification and settings screens, and a device-ID module with and without its SDK classes. Each
 * test takes its module from Host. Promise methods are called through ask, which reads what the
 * call resolved before returning. Settings tests register settings activities in the shadow
 * package manager, so each fallback from one screen to the next shows in the intent that was
 * started.
 */
package com.talsaza.mathufo.customplugin

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import android.net.NetworkInfo.DetailedState
import android.os.VibrationEffect
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.modules.network.OkHttpClientProvider
import com.talsaza.mathufo.Host
import com.talsaza.mathufo.Result
import com.talsaza.mathufo.customplugin.cellularNetworkPermission.NetworkStatusModule
import com.talsaza.mathufo.customplugin.dns.DnsModule
import com.talsaza.mathufo.customplugin.dns.OkHttpDns
import com.talsaza.mathufo.customplugin.hapticfeedback.RCTHapticFeedbackModule
import com.talsaza.mathufo.customplugin.notificationsettings.NotificationSettingsModule
import com.talsaza.mathufo.customplugin.settingstool.SettingsToolModule
import com.talsaza.mathufo.customplugin.xunfeideviceid.XunfeiDeviceIdPackage
import okhttp3.Dns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVibrator
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DeviceModulesTest {
    @get:Rule val host = Host()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the shadow is fetched on each use.
     */
    private val cm get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    /**
     * Finds a public method whose only parameter is a Promise. It returns null when the call
     * rejects or has not resolved by the time it returns.
     */
    private fun NativeModule.ask(method: String): Any? = Result().also { javaClass.getMethod(method, Promise::class.java).invoke(this, it) }.value
    /**
     * A NetworkInfo that is available, with subtype 0, and connected only when up.
     */
    private fun net(type: Int, up: Boolean) =
        ShadowNetworkInfo.newInstance(if (up) DetailedState.CONNECTED else DetailedState.DISCONNECTED, type, 0, true, up)

    @Test fun activeNetworkTransportGivesPermissionState() {
        val m = host.module<NativeModule>("CellularNetworkPermissionModule")
        // The null case leaves no active network.
        val states = listOf(net(TYPE_MOBILE, true), net(TYPE_WIFI, true), null).map { active ->
            cm.setActiveNetworkInfo(active)
            listOf("isMobileDataEnabled", "isWifiEnabled", "checkPermission").map { m.ask(it) }
        }
        // For example, an active mobile network gives mobile true, wifi false and permission state
        // 2; no network gives false, false and 1.
        assertEquals(listOf(listOf(true, false, 2), listOf(false, true, 2), listOf(false, false, 1)), states)
    }

    @Test fun networkStatusReadsConnectedNetworkInfos() {
        val m = host.module<NetworkStatusModule>("NetworkStatusModule")
        // Both types are set in every case; isNetworkDisabled is true only when neither is
        // connected.
        val states = listOf(true to false, false to true, false to false).map { (wifi, mobile) ->
            cm.setNetworkInfo(TYPE_WIFI, net(TYPE_WIFI, wifi))
            cm.setNetworkInfo(TYPE_MOBILE, net(TYPE_MOBILE, mobile))
            listOf("isWifiEnabled", "isMobileDataEnabled", "isNetworkDisabled").map { m.ask(it) }
        }
        assertEquals(listOf(listOf(true, false, false), listOf(false, true, false), listOf(false, false, true)), states)
    }

    @Test fun httpDnsSwitchDecidesLookupOfReactNativeClient() {
        // The client's dns is the OkHttpDns singleton, so the module's switch changes this
        // client's lookups without rebuilding it.
        val dns = OkHttpClientProvider.createClient().dns
        assertSame(OkHttpDns.getInstance(), dns)
        val module = host.module<DnsModule>("DnsModule")
        module.setOpenHttpDns(false)
        // Switched off, lookups give the system resolver's addresses, compared as strings.
        assertEquals(Dns.SYSTEM.lookup("localhost").map { "$it" }, dns.lookup("localhost").map { "$it" })
        module.setOpenHttpDns(true)
        val httpDns = dns.lookup("localhost").map { "$it" }
        module.setOpenHttpDns(false)
        assertEquals(listOf("/127.0.0.1"), httpDns) // its IPv4 literal: an address without the host name
    }

    @Test fun hapticTypeChoosesEffect() {
        val haptic = host.module<RCTHapticFeedbackModule>("RCTHapticFeedback")
        // The shadow keeps the last effect's segments in a field it does not expose.
        val last = ShadowVibrator::class.java.getDeclaredField("vibrationEffectSegments").apply { isAccessible = true }.get(null)
        // "other" is no known type and ends in EFFECT_TICK.
        for ((type, effect) in listOf("impactHeavy" to VibrationEffect.EFFECT_HEAVY_CLICK, "other" to VibrationEffect.EFFECT_TICK,
                "notificationSuccess" to VibrationEffect.EFFECT_CLICK)) {
            haptic.trigger(type)
            // The type is the failure message, so a failing case names itself.
            assertEquals(type, (VibrationEffect.createPredefined(effect) as VibrationEffect.Composed).segments, last)
        }
    }

    /** A current activity; with screens named, only settings screens of those actions resolve. */
    private fun activity(vararg screens: String): Activity {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.resume(activity)
        // Without named screens every intent is recorded. With them, only the registered actions
        // resolve and any other intent is not started.
        if (screens.isNotEmpty()) shadowOf(app).checkActivities(true)
        for (action in screens.map { "android.settings.$it" }) {
            // The activity is registered under the settings package and named after its action.
            val screen = ComponentName("com.android.settings", action)
            shadowOf(app.packageManager).addActivityIfNotPresent(screen)
            shadowOf(app.packageManager).addIntentFilterForActivity(screen, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                if (action.endsWith("DETAILS_SETTINGS")) addDataScheme("package") // the app details screen takes the package as data
            })
        }
        return activity
    }

    /**
     * Runs open, then takes the next intent started from this activity, or null if none was
     * started.
     */
    private fun Activity.opening(open: () -> Unit): Intent = open().let { shadowOf(this).nextStartedActivity }

    @Test fun notificationSettingsStatusAndScreen() {
        val m = host.module<NotificationSettingsModule>("NotificationSettings")
        // Without a current activity the call does nothing and does not throw.
        m.openNotificationSettings() // no activity: nothing opens
        // Robolectric reports notifications as enabled until they are turned off.
        assertEquals(true, m.ask("checkNotificationStatus"))
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals(false, m.ask("checkNotificationStatus"))
        // An activity with no screens records any intent, so this is the module's first choice.
        val asked = activity().opening(m::openNotificationSettings)
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", asked.action)
        assertEquals(app.packageName, asked.getStringExtra("android.provider.extra.APP_PACKAGE"))
        // No screen takes it: the app details screen opens.
        val fallback = activity("APPLICATION_DETAILS_SETTINGS").opening(m::openNotificationSettings)
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", fallback.action)
        assertEquals(app.packageName, fallback.getStringExtra("package"))
        // The fallback carries the package both as a "package" extra and as a package: URI.
        assertEquals("package:${app.packageName}", fallback.dataString)
    }

    @Test fun settingsToolOpensScreens() {
        val m = host.module<SettingsToolModule>("SettingsTool")
        m.openNotificationSettings() // no activity: nothing opens
        m.openNetworkSettings()
        val activity = activity()
        // All three open from the same activity, and each takes the next intent in order.
        val actions = listOf(m::openNotificationSettings, m::openNetworkSettings, m::openSystemSettings).map { activity.opening(it).action }
        assertEquals(listOf("APP_NOTIFICATION_SETTINGS", "WIRELESS_SETTINGS", "SETTINGS").map { "android.settings.$it" }, actions)
    }

    @Test fun networkSettingsFallBackToAppDetailsThenSystemSettings() {
        val m = host.module<SettingsToolModule>("SettingsTool")
        // Only SETTINGS resolves, so both earlier choices fail.
        assertEquals("android.settings.SETTINGS", activity("SETTINGS").opening(m::openNetworkSettings).action)
        // Screens registered by earlier calls stay, so SETTINGS still resolves here. Choosing the
        // details screen shows the order: wireless settings, then app details, then system
        // settings.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", activity("APPLICATION_DETAILS_SETTINGS").opening(m::openNetworkSettings).action)
        // The notification screen falls back to app details in the same way.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", activity("APPLICATION_DETAILS_SETTINGS").opening(m::openNotificationSettings).action)
    }

    /** Runs on the module's SDK thread, after what it was given before. */
    private fun <T> onSdkThread(module: Any, block: () -> T): T = (module.javaClass.getDeclaredField("executor")
        .apply { isAccessible = true }.get(null) as ExecutorService).submit(Callable(block)).get(5, TimeUnit.SECONDS)

    /** getDeviceId's result as code, message, deviceId, checking it settled once. */
    private fun deviceId(m: NativeModule): List<String?> {
        // Called by reflection because in withoutSdk the module's class comes from another class
        // loader and cannot be cast to the test's type.
        val result = Result().also { m.javaClass.getMethod("getDeviceId", Promise::class.java).invoke(m, it) }
        onSdkThread(m) {} // queued behind getDeviceId: every callback has come by now
        // Exactly one settlement, after all callbacks have run.
        assertEquals(1, result.settled)
        // The value is a JavaOnlyMap because AnyThreadArguments answers createMap. A rejection
        // leaves the value null, and this cast then fails.
        return (result.value as JavaOnlyMap).run { listOf(getString("code"), getString("message"), getString("deviceId")) }
    }

    /** The module as its package makes it in an app without the vendor jar: the SDK classes are not found. */
    private fun withoutSdk(): NativeModule {
        val pkg = XunfeiDeviceIdPackage::class.java
        // Defines the package's own classes itself, from the parent's class bytes. Their
        // references to the SDK package then resolve through this loader and throw
        // ClassNotFoundException. Every other class comes from the parent.
        val loader = object : ClassLoader(pkg.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> {
                if (name.startsWith("com.iflytek.")) throw ClassNotFoundException(name)
                if (!name.startsWith(pkg.packageName)) return super.loadClass(name, resolve)
                // findLoadedClass under the per-name lock keeps a class from being defined twice,
                // which would throw LinkageError.
                return synchronized(getClassLoadingLock(name)) {
                    findLoadedClass(name) ?: parent.getResourceAsStream(name.replace('.', '/') + ".class")!!.readBytes().let { defineClass(name, it, 0, it.size) }
                }
            }
        }
        // single() requires the package to make exactly one module.
        return (loader.loadClass(pkg.name).getConstructor().newInstance() as ReactPackage).createNativeModules(host.context).single()
    }

    @Test fun xunfeiDeviceIdWithoutSdk() {
        val m = withoutSdk()
        // Without the SDK, isAvailable is false and getDeviceId answers code 9000 with that
        // message and an empty ID.
        assertEquals(false, m.ask("isAvailable"))
        assertEquals(listOf("9000", "appdeviceidsdk.jar is missing from android/app/libs", ""), deviceId(m))
    }

    @Test fun xunfeiDeviceIdIsTheDevicesAndroidId() {
        val m = host.module<NativeModule>("XunfeiDeviceIdModule")
        // With ANDROID_ID set, the ID returned is that value, with code 1000 and an empty message.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2c9a0b1d3e4f67")
        assertEquals(true, m.ask("isAvailable"))
        assertEquals(listOf("1000", "", "5f2c9a0b1d3e4f67"), deviceId(m))
    }

    @Test fun xunfeiDeviceWithoutAndroidIdGetsTheSdkError() {
        // A null ANDROID_ID makes getDeviceId answer code 2001 with an empty ID.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, null)
        assertEquals(listOf("2001", "The device has no ANDROID_ID", ""), deviceId(host.module("XunfeiDeviceIdModule")))
    }
}
