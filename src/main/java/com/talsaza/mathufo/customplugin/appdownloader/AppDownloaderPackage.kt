/*
 * Registers AppDownloaderModule as this package's only native module and contributes no view
 * managers.
 */
package com.talsaza.mathufo.customplugin.appdownloader

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class AppDownloaderPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(AppDownloaderModule(reactContext))
    }

    /**
     * Has no override modifier, so it implements no ReactPackage member and is just an ordinary
     * method that returns an empty list.
     */
    fun createJSModules(): List<Class<out JavaScriptModule>> {
        return emptyList<Class<out JavaScriptModule>>()
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList<ViewManager<*, *>>()
    }
}
