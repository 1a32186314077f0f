/*
 * Lets JS turn HTTP DNS on or off by setting a flag that the whole process shares.
 */
package com.talsaza.mathufo.customplugin.dns

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class DnsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    companion object {
        // Read by OkHttpDns on every lookup.
        var isOpenHttpDns = false
    }

    override fun getName(): String {
        return "DnsModule"
    }

    @ReactMethod
    fun setOpenHttpDns(open: Boolean) {
        // The flag lives in the companion, so it survives a new module instance and starts false
        // in each process.
        isOpenHttpDns = open
    }
}
