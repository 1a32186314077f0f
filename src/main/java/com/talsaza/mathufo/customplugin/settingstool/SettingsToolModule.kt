package com.talsaza.mathufo.customplugin.settingstool

import android.content.Intent
import android.net.Uri
import android.os.Build
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * The base constructor receives context!!, so construction throws when context is null. JS reaches
 * this module as SettingsTool.
 */
class SettingsToolModule (context: ReactApplicationContext?) :
    ReactContextBaseJavaModule(context!!) {

    private var context: ReactApplicationContext? = null
    override fun getName() = "SettingsTool"

    init {
        this.context = context
    }

    @ReactMethod
    fun openNotificationSettings() {
        val intent = Intent()
        val packageName = currentActivity?.packageName;
        // The uid is the application's, so it is there even when no activity is attached; then
        // nothing opens.
        val uid = context!!.applicationInfo.uid
        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            //8.0及以后版本使用这两个extra.  >=API 26
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On this one model, a package URI and a different action replace the extras.
                if ("MI 6".equals(Build.MODEL)) {
                    intent.data = Uri.fromParts("package", packageName, null)
                    intent.action = "com.android.settings/.SubSettings";
                } else {
                    intent.putExtra("android.provider.extra.APP_PACKAGE", packageName);
                    intent.putExtra("android.intent.extra.CHANNEL_ID", uid)
                }
            } else {
                intent.putExtra("app_package", packageName);
                intent.putExtra("app_uid", uid)
            }
            currentActivity?.startActivity(intent)
        } catch (e: Exception) {
            // Falls back to the app details screen with the same flags and extras, and the package
            // as its data. A failure here is not caught again.
            e.printStackTrace();
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS";
            intent.data = Uri.fromParts("package", packageName, null)
            intent.putExtra("package", packageName);
            currentActivity?.startActivity(intent)
        }
    }

    @ReactMethod
    fun openNetworkSettings() {
        val intent = Intent()
        val packageName = currentActivity?.packageName;
        // As above, the uid is the application's.
        val uid = context!!.applicationInfo.uid

        // The extras and the device branch below are the same ones used for notification settings.
        intent.action = "android.settings.WIRELESS_SETTINGS";
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK

        try {
            //8.0及以后版本使用这两个extra.  >=API 26
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if ("MI 6".equals(Build.MODEL)) {
                    intent.data = Uri.fromParts("package", packageName, null)
                    intent.action = "com.android.settings/.SubSettings";
                } else {
                    intent.putExtra("android.provider.extra.APP_PACKAGE", packageName);
                    intent.putExtra("android.intent.extra.CHANNEL_ID", uid)
                }
            } else {
                intent.putExtra("app_package", packageName);
                intent.putExtra("app_uid", uid)
            }
            currentActivity?.startActivity(intent)
        } catch (e: Exception) {
            // Fallback chain: app details screen first, with the package as its data, then the
            // general settings screen, without data. Each retry reuses the previous extras.
            e.printStackTrace()
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS";
            intent.data = Uri.fromParts("package", packageName, null)
            intent.putExtra("package", packageName);
            try {
                currentActivity?.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                intent.action = "android.settings.SETTINGS";
                intent.data = null
                // No catch remains, so a failure here propagates out of the method.
                currentActivity?.startActivity(intent)
            }
        }
    }

    @ReactMethod
    fun openSystemSettings() {
        val intent = Intent()

        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK

        // 需要intent.action
        intent.action = "android.settings.SETTINGS";
        // The safe call means nothing opens when no activity is attached.
        currentActivity?.startActivity(intent)
    }
}
