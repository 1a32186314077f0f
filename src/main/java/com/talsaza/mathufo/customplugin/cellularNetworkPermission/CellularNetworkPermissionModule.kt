/*
 * Reports the transport of the device's current active network to JavaScript. Each method asks
 * ConnectivityManager for the active network and its capabilities afresh, so no state is kept
 * between calls and each result reflects the moment of the call. A null active network or null
 * capabilities counts as neither Wi-Fi nor cellular. checkPermission condenses both transport
 * checks into a numeric code.
 */
package com.talsaza.mathufo.customplugin.cellularNetworkPermission

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CellularNetworkPermissionModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String {
        return "CellularNetworkPermissionModule"
    }

    @ReactMethod
    fun isMobileDataEnabled(promise: Promise) {
        val connectivityManager =
            reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
        // Only the active network is checked, so a device on Wi-Fi with mobile data switched on
        // still resolves false here.
        promise.resolve(networkCapabilities!= null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
    }
    @ReactMethod
    fun isWifiEnabled(promise: Promise) {
        val connectivityManager =
            reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
        // A network reporting both transports resolves true here and also in isMobileDataEnabled.
        promise.resolve(networkCapabilities!= null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
    }
    // 既无 WIFI 也无蜂窝网络时返回 1，否则返回 2
    @ReactMethod
    fun checkPermission(promise: Promise) {
        val connectivityManager =
            reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
        // Both flags come from the same capabilities snapshot, so they cannot disagree about which
        // network was active.
        val isWF = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val isCF = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        if (isCF || isWF) {
            promise.resolve(2)
        } else {
            promise.resolve(1)
        }
    }
}
