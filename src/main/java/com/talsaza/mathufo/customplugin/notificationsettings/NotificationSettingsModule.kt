/*
 * React Native module "NotificationSettings" that lets JavaScript check whether the app may post
 * notifications and open the system notification settings for the app. checkNotificationStatus
 * resolves its promise with the Boolean that NotificationManagerCompat reports.
 * openNotificationSettings builds a settings intent chosen by API level and device model and
 * starts it from the current activity; if that start throws, it switches to the app details
 * screen. Both methods read the context the constructor stores.
 */
package com.talsaza.mathufo.customplugin.notificationsettings

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class NotificationSettingsModule(context: ReactApplicationContext?) :
    ReactContextBaseJavaModule(context!!) {

    /**
     * Both methods dereference this with !!, which the non-null check in the constructor call
     * already guarantees.
     */
    private var context: ReactApplicationContext? = null
    override fun getName() = "NotificationSettings"

    init {
        this.context = context
    }

    @ReactMethod
    fun checkNotificationStatus(promise: Promise) {
        val manager: NotificationManagerCompat =
            NotificationManagerCompat.from(context!!.baseContext)
        val isOpened = manager.areNotificationsEnabled()

        promise.resolve(isOpened);
    }

    @ReactMethod
    fun openNotificationSettings() {
        val intent = Intent()
        // Null when no activity is attached; every startActivity below goes through ?. and is then
        // skipped.
        val packageName = currentActivity?.packageName;
        // The uid is the application's, so it is there even when no activity is attached; then
        // nothing opens.
        val uid = context!!.applicationInfo.uid
        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            //8.0及以后版本使用这两个extra.  >=API 26
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Build.MODEL has to match exactly, case included; that model gets a
                // "package:<name>" data URI instead of extras.
                if ("MI 6".equals(Build.MODEL)) {
                    intent.data = Uri.fromParts("package", packageName, null)
                    intent.action = "com.android.settings/.SubSettings";
                } else {
                    intent.putExtra("android.provider.extra.APP_PACKAGE", packageName);
                    intent.putExtra("android.intent.extra.CHANNEL_ID", uid)
                }
            } else {
                intent.putExtra("app_package", packageName);
                // Extras read by settings screens before API 26.
                intent.putExtra("app_uid", uid)
            }
            currentActivity?.startActivity(intent)
        } catch (e: Exception) {
            // If the start fails, the app details screen opens instead. The intent keeps the
            // flags and extras set above; that screen takes the package as its data.
            e.printStackTrace();
            //出现异常则跳转到应用设置界面
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS";
            intent.data = Uri.fromParts("package", packageName, null)
            intent.putExtra("package", packageName);
            currentActivity?.startActivity(intent)
        }
    }
}
