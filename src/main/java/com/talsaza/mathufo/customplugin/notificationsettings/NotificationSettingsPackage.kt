/*
 * Registers NotificationSettingsModule with React Native: createNativeModules returns a
 * one-element list holding a new module built on the given context, and createViewManagers
 * supplies none. createJSModules overrides nothing and returns an empty list.
 */
package com.talsaza.mathufo.customplugin.notificationsettings

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Arrays

class NotificationSettingsPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return Arrays.asList(
            NotificationSettingsModule(reactContext)
        );
    }

    fun createJSModules(): List<Class<out JavaScriptModule>> {
        return emptyList();
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList();
    }

}
