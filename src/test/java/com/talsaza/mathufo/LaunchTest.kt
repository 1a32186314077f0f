/*
 * Checks which screen the launcher MainActivity forwards to and that MainApplication's packages
 * register the expected modules. launch() starts MainActivity with a fixed URI and JMessageExtra,
 * expects it to finish, and returns the intent it started. The channel set through the dev-tool
 * provider decides the first choice, and the tests show later launches keep it.
 */
package com.talsaza.mathufo

import android.content.Intent
import android.net.Uri
import com.cocos.CocosModuleManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * A new Host per test also resets CocosModuleManager's instance.
     */
    @get:Rule val host = Host()

    private fun launch(): Intent {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .setData(Uri.parse("mathufo://lesson/7")).putExtra("JMessageExtra", "{\"n\":1}")
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // MainActivity only forwards and then finishes itself.
        assertTrue(main.isFinishing)
        return shadowOf(main).nextStartedActivity
    }

    @Test fun portraitByDefaultWithDataAndExtra() {
        val next = launch()
        assertEquals(PortraitActivity::class.java.name, next.component!!.className)
        assertEquals("mathufo://lesson/7", next.dataString)
        assertEquals("{\"n\":1}", next.getStringExtra("JMessageExtra"))
        // A first launch with no channel stores is_hd_mode as "false" and an empty icon name.
        assertEquals("false", CocosModuleManager.getInstance().getItem("is_hd_mode"))
        assertEquals("", CocosModuleManager.getInstance().getItem("react_native_change_icon_name"))
    }

    @Test fun whitelistedChannelOpensLandscape() {
        host.devTool("flickering", "{\"AppChannel\":\"步步高\"}")
        assertEquals(LandscapeActivity::class.java.name, launch().component!!.className)
    }

    @Test fun storedChoiceWinsOverNewChannel() {
        // The first launch, with no channel, settles on portrait.
        launch()
        host.devTool("flickering", "{\"AppChannel\":\"步步高\"}")
        // The channel set after that first choice does not change the screen.
        assertEquals(PortraitActivity::class.java.name, launch().component!!.className)
    }

    @Test fun packagesCreateEveryModuleAndViewManager() {
        val names = host.nativeModules().map { it.name }
        // These are JS names as getName returns them, not class names.
        for (name in listOf("CocosViewModule", "ShareKVModule", "Archive", "AppDownloaderModule",
                "CellularNetworkPermissionModule", "NetworkStatusModule", "RCTHapticFeedback", "NativeUtilsModule",
                "NotificationSettings", "SettingsTool", "RCTWeChat", "RNEvreDor", "XunfeiDeviceIdModule", "DnsModule")) {
            assertTrue(name, name in names)
        }
        val managers = host.packages().flatMap { it.createViewManagers(host.context) }.map { it.name }
        for (name in listOf("RNCocosView", "NestScrollView", "NestScrollViewLayout")) assertTrue(name, name in managers)
        // The Expo modules are reached through the NativeUnimoduleProxy module's registry, not
        // through the package list.
        val expo = host.expoModules().map { it.name }
        assertTrue(expo.toString(), expo.containsAll(listOf("ExpoTencentLiteAVSDK", "ExpoWebdavServer", "SpineReactNative")))
    }
}
