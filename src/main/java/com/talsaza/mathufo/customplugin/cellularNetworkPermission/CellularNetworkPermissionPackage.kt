/*
 * Registers two native modules, CellularNetworkPermissionModule and NetworkStatusModule, under one
 * React Native package, and it contributes no view managers.
 */
package com.talsaza.mathufo.customplugin.cellularNetworkPermission

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class CellularNetworkPermissionPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(CellularNetworkPermissionModule(reactContext), NetworkStatusModule(reactContext))
    }

    /**
     * An empty list means this package adds no native UI components.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList<ViewManager<*, *>>()
    }
}
