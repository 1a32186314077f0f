/*
 * Registers NativeUtilsModule with React Native as this package's only native module, with no view
 * managers.
 */
package com.talsaza.mathufo.customplugin.nativeutils

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

import java.util.Arrays

class NativeUtilsPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // Creates a new module instance for each React context.
        return Arrays.asList<NativeModule>(NativeUtilsModule(reactContext))
    }

    /**
     * A plain method returning an empty list; it overrides nothing.
     */
    fun createJSModules(): List<Class<out JavaScriptModule?>> {
        return emptyList()
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }
}
