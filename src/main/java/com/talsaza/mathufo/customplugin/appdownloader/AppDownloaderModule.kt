/*
 * Works out which app-store channel the app was distributed through and exposes it to JavaScript
 * as a React Native native module. It also exposes the matching store package name, whether that
 * store is installed, and a way to open the app's store listing. The channel lives in a
 * companion-object field that all instances share. initialize() fills it through getChannel, which
 * starts from the channel Walle reads from the installed package and lets a non-empty "AppChannel"
 * value in the "flickering" shared key-value entry override it. Every JavaScript method reads that
 * field, so calls made before getChannel has run see the default "应用宝".
 */
package com.talsaza.mathufo.customplugin.appdownloader

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.talsaza.ahaaadev.sharekv.ShareKVModule
import com.meituan.android.walle.WalleChannelReader
import org.json.JSONException
import org.json.JSONObject

class AppDownloaderModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    /**
     * Keys are channel names and values are store package names; a channel missing here falls back
     * in getStorePackageNameByChannel to the same package that "应用宝" maps to.
     */
    private val channelAndStoreMap: HashMap<String, String> = object : HashMap<String, String>() {
        init {
            put("华为应用商店", "com.huawei.appmarket")
            put("OPPO应用商店", "com.oppo.market")
            put("VIVO应用商店", "com.bbk.appstore")
            put("小米应用商店", "com.xiaomi.market")
            put("应用宝", "com.tencent.android.qqdownloader")
        }
    }

    companion object {
        /**
         * Shared by every module instance and rewritten on each getChannel call, so the last call
         * wins.
         */
        var channel = "应用宝"
        fun getChannel(applicationContext: Context) : String {
            try {
                val channelInfo = WalleChannelReader.getChannelInfo(applicationContext)
                // When Walle finds no channel info, the channel resets to the default before the
                // key-value override is tried.
                channel = channelInfo?.channel ?: "应用宝";
                val jsonStr = ShareKVModule.getShareKVForContext(applicationContext, "flickering")
                try {
                    Log.i("AppDownloaderModule", "jsonStr : $jsonStr")
                    // A malformed string raises JSONException, which the inner catch logs, leaving
                    // the Walle channel in place.
                    val json = JSONObject(jsonStr)
                    // An empty "AppChannel" is ignored, so the Walle or default value stays; any
                    // other value, even one not in channelAndStoreMap, wins.
                    if (json.has("AppChannel") && json.getString("AppChannel") != "") {
                        channel = json.getString("AppChannel")
                        Log.i("AppDownloaderModule", "mitu tool AppChannel : $channel")
                    }
                } catch (e: JSONException) {
                    Log.i("AppDownloaderModule", "miToo dev string to object exception : $e")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return channel
        }
    }
    /**
     * Returning true lets this module replace another native module already registered under the
     * same name.
     */
    override fun canOverrideExistingModule(): Boolean {
        return true
    }

    override fun getName(): String {
        return "AppDownloaderModule"
    }

    override fun initialize() {
        super.initialize()
        // Runs once per module instance, before JavaScript calls are served, so the later methods
        // see the resolved channel.
        channel = getChannel(reactApplicationContext);
    }

    private fun getStorePackageNameByChannel() : String {
        return channelAndStoreMap[channel] ?: "com.tencent.android.qqdownloader"
    }

    @ReactMethod
    fun getStorePackageName(promise: Promise) {
        promise.resolve(getStorePackageNameByChannel())
    }
    @ReactMethod
    fun getDownloadChannel(promise: Promise) {
        promise.resolve(channel)
    }
    @ReactMethod
    fun isStoreInstalled(promise: Promise) {
        try {
            val activity = currentActivity
            val pm = activity!!.packageManager
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // exception becomes a false result.
            pm.getPackageInfo(getStorePackageNameByChannel(), 0)

            promise.resolve(true)
        } catch (e: PackageManager.NameNotFoundException) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun openDownloader() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setPackage(getStorePackageNameByChannel())
        // Without a current activity the call returns silently and JavaScript gets no feedback.
        val activity = currentActivity ?: return
        // Opens this app's own details page; setPackage limits the intent to the channel's store,
        // and nothing opens when that store is not installed.
        intent.data = Uri.parse("market://details?id=" + activity.packageName)
        try {
            // Failures are only printed, because this method has no promise to reject.
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }
}
