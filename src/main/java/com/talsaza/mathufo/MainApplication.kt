/*
 * Builds the process-wide React Native host that lists every native package JS can reach, and
 * prepares storage, analytics and networking when the process starts. onCreate sets these up in a
 * fixed order: MMKV first, then TDAnalytics with a server URL taken from resources, then the
 * OkHttp client factory. The factory is installed in Application.onCreate, before any activity
 * exists, so it is already in place when React Native's networking builds its clients, and every
 * one of them resolves names through OkHttpDns.
 */
package com.talsaza.mathufo

import android.app.Application
import cn.thinkingdata.analytics.TDAnalytics
import com.cocos.CocosModulePackage
import com.evredor.RNEvreDorPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.react.shell.MainReactPackage
import com.talsaza.mathufo.customplugin.LzmaArchive.ArchivePackage
import com.talsaza.mathufo.customplugin.appdownloader.AppDownloaderPackage
import com.talsaza.mathufo.customplugin.cellularNetworkPermission.CellularNetworkPermissionPackage
import com.talsaza.mathufo.customplugin.dns.DnsPackage
import com.talsaza.mathufo.customplugin.dns.OkHttpDns
import com.talsaza.mathufo.customplugin.hapticfeedback.RCTHapticFeedbackPackage
import com.talsaza.mathufo.customplugin.nativeutils.NativeUtilsPackage
import com.talsaza.mathufo.customplugin.notificationsettings.NotificationSettingsPackage
import com.talsaza.mathufo.customplugin.scrollview.NestScrollViewPackage
import com.talsaza.mathufo.customplugin.settingstool.SettingsToolPackage
import com.talsaza.mathufo.customplugin.xunfeideviceid.XunfeiDeviceIdPackage
import com.talsaza.mathufo.nativeutils.ShareKVPackage
import com.tencent.mmkv.MMKV
import com.wechatlib.WeChatLibPackage
import expo.modules.ExpoModulesPackageList
import expo.modules.adapters.react.ModuleRegistryAdapter
import expo.modules.adapters.react.ReactModuleRegistryProvider

class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
        // Each package adds its own modules or view managers. The last entry passes the Expo
        // modules named in ExpoModulesPackageList to React Native through the adapter, and it
        // gives no extra legacy Expo packages.
        override fun getPackages(): List<ReactPackage> = listOf(
            MainReactPackage(),
            CocosModulePackage(),
            ShareKVPackage(),
            ArchivePackage(),
            AppDownloaderPackage(),
            CellularNetworkPermissionPackage(),
            RCTHapticFeedbackPackage(),
            NativeUtilsPackage(),
            NotificationSettingsPackage(),
            SettingsToolPackage(),
            WeChatLibPackage(),
            RNEvreDorPackage(),
            NestScrollViewPackage(),
            XunfeiDeviceIdPackage(),
            DnsPackage(),
            ModuleRegistryAdapter(ReactModuleRegistryProvider(emptyList()), ExpoModulesPackageList()),
        )

        override fun getJSMainModuleName(): String = "index"

        // With developer support off, the host loads the JS bundle packaged with the app rather
        // than fetching one from a development server.
        override fun getUseDeveloperSupport(): Boolean = false
    }

    override fun onCreate() {
        super.onCreate()
        // CocosModuleManager reads MMKV when it is first created, so MMKV comes first.
        MMKV.initialize(this)
        TDAnalytics.init(this, "YOUR_TD_APP_ID", getString(R.string.td_server_url))
        // React Native's networking resolves hosts through the HTTP DNS switch of DnsModule.
        OkHttpClientProvider.setOkHttpClientFactory {
            // createClientBuilder keeps React Native's own client defaults and only adds the
            // resolver.
            OkHttpClientProvider.createClientBuilder().dns(OkHttpDns.getInstance()).build()
        }
    }
}
