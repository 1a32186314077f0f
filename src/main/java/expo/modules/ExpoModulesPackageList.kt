/*
 * Names the Expo module classes that the app loads. MainApplication hands this list to
 * ModuleRegistryAdapter, so adding an Expo module means adding its class here.
 */
package expo.modules

import expo.modules.kotlin.ModulesProvider
import expo.modules.kotlin.modules.Module
import expo.modules.spinereactnative.SpineReactNativeModule
import expo.modules.tencentliteavsdk.ExpoTencentLiteAVSDKModule
import expo.modules.webdavserver.ExpoWebdavServerModule

/**
 * The app's Expo modules (what Expo's autolinking would generate).
 */
class ExpoModulesPackageList : ModulesProvider {
    override fun getModulesList(): List<Class<out Module>> = listOf(
        SpineReactNativeModule::class.java,
        ExpoTencentLiteAVSDKModule::class.java,
        ExpoWebdavServerModule::class.java,
    )
}
