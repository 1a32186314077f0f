/*
 * Exposes device, window and launch utilities to React Native JavaScript under the module name
 * NativeUtilsModule. Methods that need an activity take it from the Cocos module manager, not from
 * the React context. Results go back through promises, and long values are sent as doubles. Two
 * helpers compute layout facts: navigation bar height, orientation and window size classes. Each
 * helper serves both its promise method and getConstants. Window changes are posted to the UI
 * thread, and the promise is resolved from there.
 */
package com.talsaza.mathufo.customplugin.nativeutils

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.window.layout.WindowMetricsCalculator

import cn.thinkingdata.analytics.TDConfig

import com.cocos.CocosModuleManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JSApplicationIllegalArgumentException
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.talsaza.mathufo.customplugin.CustomPlugin
import com.talsaza.mathufo.customplugin.nativeutils.webdav.WebDavAndroidService

class NativeUtilsModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    /**
     * The JavaScript side looks the module up by this name.
     */
    override fun getName(): String {
        return "NativeUtilsModule"
    }

    @ReactMethod
    fun goSystemHome() {
        // ACTION_MAIN with CATEGORY_HOME opens the launcher and sends this app to the background.
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        getRealCurrentActivity().startActivity(intent)
    }

    @ReactMethod
    fun startOtherApp(packageName: String, clsName: String) {
        // The intent targets an explicit component. If the package or class does not exist,
        // startActivity throws ActivityNotFoundException, and JavaScript is not told because there
        // is no promise.
        val intent = Intent()
        val cn = ComponentName(packageName, clsName)
        intent.setComponent(cn)
        getRealCurrentActivity().startActivity(intent)
    }

    @ReactMethod
    fun hideNavigationUI() {
        org.cocos2dx.lib.Utils.hideVirtualButton()
    }

    @ReactMethod
    private fun hasSimCard(promise: Promise) {
        val telMgr = getRealCurrentActivity().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // Only ABSENT and UNKNOWN count as no card; every other state, including locked or
        // not-ready states, resolves true.
        val ret = when (telMgr.simState) {
            TelephonyManager.SIM_STATE_ABSENT ->  false
            TelephonyManager.SIM_STATE_UNKNOWN -> false
            else -> true
        }

        promise.resolve(ret)
    }

    @ReactMethod
    private fun getDocumentsFolderCreatedDateTime(promise: Promise) {

        // Resolves the package's first install time in epoch milliseconds.
        val info = getReactApplicationContext()
            .getPackageManager()
            .getPackageInfo(reactApplicationContext.packageName, 0)

        // The value is converted to double because the bridge carries numbers as JavaScript
        // doubles, which hold millisecond timestamps exactly.
        promise.resolve(info.firstInstallTime.toDouble())

    }

    @ReactMethod
    private fun getElapsedRealtime(promise: Promise) {
        // Milliseconds since boot, including time spent in deep sleep; changing the wall clock
        // does not affect it.
        promise.resolve(SystemClock.elapsedRealtime().toDouble())
    }

    @ReactMethod
    private fun webDAVServer(port: Int, isStarted: Boolean, promise: Promise) {
        val sp: SharedPreferences =
            getRealCurrentActivity().getSharedPreferences("WebDav", 0)

        // The port is saved under "port" in the private "WebDav" preferences on every call, stop
        // included, before the service intent is sent.
        sp.edit().putInt("port", port).apply()

        val intent = Intent(
            getRealCurrentActivity(),
            WebDavAndroidService::class.java
        )

        // Started through the Application and stopped through the activity; the intent names the
        // same WebDavAndroidService either way.
        if (isStarted) getRealCurrentActivity().getApplication().startService(intent)
        else getRealCurrentActivity().stopService(intent)
        // Resolves true as soon as the start or stop request is sent, not once the server is
        // actually running or stopped.
        promise.resolve(true)
    }

    @ReactMethod
    private fun initSensorsDataSDK() {
        CustomPlugin.initSensorsDataSDK()
    }

    @ReactMethod
    private fun isTDAnalyticsSDKInitialized(promise: Promise) {
        promise.resolve(TDConfig.getInstance(getRealCurrentActivity().getApplication().applicationContext, "YOUR_TD_APP_ID") != null)
    }

    private fun _getAppExtData(): HashMap<String, Any> {
        // These defaults are returned when there is no activity or the platform dimen is missing:
        // 0 dp, portrait, not landscape.
        var navigation_bar_height = 0
        var orientation = Configuration.ORIENTATION_PORTRAIT
        var isLandscape = false
        if (getRealCurrentActivity() != null) {
            // Looks up the system navigation_bar_height dimen by name; getIdentifier returns 0
            // when it is not found.
            val resourceId: Int = getRealCurrentActivity().getResources()
                .getIdentifier("navigation_bar_height", "dimen", "android")
            if (resourceId > 0) {
                run {
                    // Example: 126 px at densityDpi 480 gives 126 * 160 / 480 = 42 dp; the integer
                    // division drops any fraction.
                    val dm: DisplayMetrics = getRealCurrentActivity().getResources().getDisplayMetrics()

                    // Navigation bar height converted from px to dp
                    navigation_bar_height = (getRealCurrentActivity().getResources()
                        .getDimensionPixelSize(resourceId) * DisplayMetrics.DENSITY_DEFAULT / dm.densityDpi)
                    // Orientation is read only inside this branch, so it stays portrait whenever
                    // the dimen lookup fails, even on a landscape device.
                    orientation = getRealCurrentActivity().getResources().getConfiguration().orientation
                    isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
                }
            }
        }

        val appExtData = hashMapOf<String, Any>(
            "navigation_bar_height" to navigation_bar_height,
            "orientation" to orientation,
            "isLandscape" to isLandscape,
        )

        return appExtData
    }

    @ReactMethod
    private fun getAppExtData(promise: Promise) {
        val data = _getAppExtData()

        val params = Arguments.createMap()
        // The casts match the types _getAppExtData stores, so both sides must keep the same keys
        // and types.
        params.putInt("navigation_bar_height", data["navigation_bar_height"] as Int)
        params.putInt("orientation", data["orientation"] as Int)
        params.putBoolean("isLandscape", data["isLandscape"] as Boolean)

        promise.resolve(params)
    }


    @ReactMethod
    private fun computeWindowSizeClasses(promise: Promise?): WritableMap {
        var widthDp = 0f
        var heightDp = 0f
        var widthWindowSizeClass = WindowSizeClass.COMPACT
        var heightWindowSizeClass = WindowSizeClass.COMPACT

        if (getRealCurrentActivity() != null) {
            run {
                val reactActivity: Activity = getRealCurrentActivity()
                val wm = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(reactActivity)

                // Converts pixels to dp by dividing by density; e.g. 1080 px at density 2.625 is
                // about 411 dp, which is COMPACT because it is below 600.
                widthDp = wm.bounds.width() / reactActivity.resources.displayMetrics.density
                widthWindowSizeClass = when {
                    widthDp < 600f -> WindowSizeClass.COMPACT
                    widthDp < 840f -> WindowSizeClass.MEDIUM
                    else -> WindowSizeClass.EXPANDED
                }

                heightDp = wm.bounds.height() / reactActivity.resources.displayMetrics.density
                // Height uses different thresholds from width: below 480 dp is compact, below 900
                // is medium, otherwise expanded.
                heightWindowSizeClass = when {
                    heightDp < 480f -> WindowSizeClass.COMPACT
                    heightDp < 900f -> WindowSizeClass.MEDIUM
                    else -> WindowSizeClass.EXPANDED
                }
            }
        }

        val params = Arguments.createMap()

        params.putDouble("widthDp", widthDp.toDouble())
        params.putDouble("heightDp", heightDp.toDouble())
        // The enum names (COMPACT, MEDIUM, EXPANDED) are sent as strings.
        params.putString("widthWindowSizeClass", widthWindowSizeClass.toString())
        params.putString("heightWindowSizeClass", heightWindowSizeClass.toString())

        promise?.resolve(params)

        return params
    }

    @ReactMethod
    private fun setWindowInsetsController(isHide: Boolean, windowInsetsCompatType: String, promise: Promise?) {
        val window = getRealCurrentActivity().getWindow()
        // The controller is obtained on the calling bridge thread and then used only inside the
        // UI-thread runnable.
        val windowInsetsController = WindowCompat.getInsetsController(window, getRealCurrentActivity().getWindow().decorView)!!

        // Keys are the names JavaScript passes as windowInsetsCompatType; each maps to its
        // WindowInsetsCompat type mask.
        val types = mapOf(
            "displayCutout" to WindowInsetsCompat.Type.displayCutout(),
            "systemBars" to WindowInsetsCompat.Type.systemBars(),
            "statusBars" to WindowInsetsCompat.Type.statusBars(),
            "navigationBars" to WindowInsetsCompat.Type.navigationBars(),
            "captionBar" to WindowInsetsCompat.Type.captionBar(),
            "ime" to WindowInsetsCompat.Type.ime(),
            "mandatorySystemGestures" to WindowInsetsCompat.Type.mandatorySystemGestures(),
            "systemGestures" to WindowInsetsCompat.Type.systemGestures(),
            "tappableElement" to WindowInsetsCompat.Type.tappableElement(),
        )

        getRealCurrentActivity().runOnUiThread(Runnable {
            // Two special names reuse isHide as the on/off value for light bar appearance. Any
            // other name must be a key of types; otherwise the !! lookup throws on the UI thread
            // and the promise is never resolved.
            when (windowInsetsCompatType) {
                "isAppearanceLightNavigationBars" -> windowInsetsController.isAppearanceLightNavigationBars = isHide
                "isAppearanceLightStatusBars" -> windowInsetsController.isAppearanceLightStatusBars = isHide
                else -> {
                    if (isHide) {
                        // Hidden bars can be revealed briefly by a swipe and hide again
                        // afterwards.
                        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

                        windowInsetsController.hide(types[windowInsetsCompatType]!!)
                    }
                    else windowInsetsController.show(types[windowInsetsCompatType]!!)
                }
            }

            promise?.resolve(true)
        })
    }

    @ReactMethod
    private fun setWindowCompat(decorFitsSystemWindows: Boolean, promise: Promise?) {
        getRealCurrentActivity().runOnUiThread(Runnable {
            // Passing false lets content draw behind the system bars, so the JavaScript side must
            // handle insets; passing true makes content fit inside them again.
            WindowCompat.setDecorFitsSystemWindows(getRealCurrentActivity().getWindow(), decorFitsSystemWindows)
            promise?.resolve(true)
        })
    }


    @ReactMethod
    private fun resetBrightness(promise: Promise?) {
        // Window attributes are read and written on the UI thread.
        getRealCurrentActivity().runOnUiThread(Runnable {

            // Writes only when an override is set; the promise is resolved either way.
            if (getRealCurrentActivity().getWindow().getAttributes().screenBrightness != WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
                getRealCurrentActivity().getWindow().getAttributes().screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                // Reapply the attributes so the new brightness takes effect
                getRealCurrentActivity().getWindow().setAttributes(getRealCurrentActivity().getWindow().getAttributes())
            }
            promise?.resolve(true)

        })
    }


    @ReactMethod
    private fun getInitialURL(promise: Promise) {
            try {
                // Reads the data URI of the activity's current intent and resolves null when the
                // intent carries none.
                val initialURI = getRealCurrentActivity().getIntent().data

                promise.resolve(initialURI?.toString())
            } catch (e: Exception) {
                // Any failure, such as there being no current activity, rejects with a message
                // built from the exception.
                promise.reject(JSApplicationIllegalArgumentException("Could not get the initial URL : " + e.message))
            }

    }


    /** @return the current activity held by the Cocos module manager
     */
    private fun getRealCurrentActivity(): Activity {
        return CocosModuleManager.getInstance().getCurrentActivity()
    }

    override fun getConstants(): MutableMap<String, Any>? {
        // Constants are computed once, when React Native reads them, so they reflect the layout at
        // that moment. After rotation or resizing, call the promise methods for fresh values.
        val constants: MutableMap<String, Any> = HashMap()
        constants["app_ext_data"] = _getAppExtData()
        constants["windowSize"] = computeWindowSizeClasses(null)
        return constants
    }

    override fun canOverrideExistingModule(): Boolean {
        // Lets this module replace an existing native module registered under the same name.
        return true
    }
}
