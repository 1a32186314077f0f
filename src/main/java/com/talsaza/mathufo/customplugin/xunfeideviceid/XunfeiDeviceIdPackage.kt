/*
 * Exposes XunfeiDeviceIdModule to React Native, with no view managers.
 */
package com.talsaza.mathufo.customplugin.xunfeideviceid

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class XunfeiDeviceIdPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // A new module is built for each React context, so a JS reload gets a fresh instance.
        return listOf(XunfeiDeviceIdModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }
}
