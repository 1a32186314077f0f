/*
 * Answers JS questions about connectivity using ConnectivityManager's per-type NetworkInfo; each
 * method reads the state once and resolves its promise with a boolean. Nothing is cached and no
 * listener is kept, so every call reflects the moment it runs. All three methods follow the same
 * rule: a network type counts only when its info exists and reports connected.
 */
package com.talsaza.mathufo.customplugin.cellularNetworkPermission;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class NetworkStatusModule extends ReactContextBaseJavaModule {
    public NetworkStatusModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Resolves with whether a mobile network is connected, not whether mobile data is switched on
     * in settings.
     */
    @ReactMethod
    public void isMobileDataEnabled(Promise promise) {
        // The system service is looked up on each call rather than held in a field.
        ConnectivityManager cm = (ConnectivityManager) getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A mobile network that is still connecting or is suspended resolves false, because only
        // isConnected counts.
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Devices without a mobile radio report no network info
        promise.resolve(info != null && info.isConnected());
    }

    @ReactMethod
    public void isWifiEnabled(Promise promise) {
        ConnectivityManager cm = (ConnectivityManager) getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Devices without Wi-Fi return null here, which resolves to false.
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        promise.resolve(info != null && info.isConnected());
    }

    @ReactMethod
    public void isNetworkDisabled(Promise promise) {
        ConnectivityManager cm = (ConnectivityManager) getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Example: on a device with connected Wi-Fi and no mobile radio, isWifiEnabled is true and
        // isMobileEnabled is false, so isNetworkDisabled resolves false.
        boolean isWifiEnabled = wifi != null && wifi.isConnected();
        boolean isMobileEnabled = mobile != null && mobile.isConnected();

        // True only when neither Wi-Fi nor mobile reports a connection; other transports such as
        // Ethernet are not checked.
        boolean isNetworkDisabled = !isWifiEnabled && !isMobileEnabled;

        promise.resolve(isNetworkDisabled);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this name, not the class name, so renaming it breaks
        // callers.
        return "NetworkStatusModule";
    }
}
