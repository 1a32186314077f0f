/*
 * Registers ArchiveModule as the only native module this package gives React Native, and registers
 * no view managers.
 */
package com.talsaza.mathufo.customplugin.LzmaArchive

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ArchivePackage : ReactPackage {
    public override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(ArchiveModule(reactContext))
    }

    public override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList<ViewManager<*, *>>()
    }
}
