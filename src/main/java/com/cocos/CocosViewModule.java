/*
 * Bridges React Native JS and the Cocos JS engine in both directions. Calls from React Native
 * become script strings that are run on the GL thread. Until runCacheCmd marks Cocos as created,
 * those strings are cached instead, and runCacheCmd replays them in order. The static methods go
 * the other way and emit "CocosEvent" events to React Native JS through the last module instance
 * built. A Cocos JS exception is sent to TDAnalytics and Sentry, marks Cocos as not created again
 * and asks React Native to reset it.
 */
package com.cocos;

import android.app.Activity;

import cn.thinkingdata.analytics.TDAnalytics;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Cocos2dxViewLayout;
import org.json.JSONException;
import org.json.JSONObject;

public class CocosViewModule extends ReactContextBaseJavaModule {

    public static final String REACT_CLASS = "CocosViewModule";

    /**
     * Set by the constructor and used by the static senders, which have no instance of their own.
     */
    private static ReactApplicationContext reactContext = null;

    /**
     * Holds script strings made before Cocos is created; every access locks on this list.
     */
    private static ArrayList<String> mCommandCache = new ArrayList<>();
    /**
     * Stays null until a module is constructed; while null, the static senders emit nothing.
     */
    private static CocosViewModule sCocosViewModule = null;

    /**
     * Set to true by runCacheCmd and to false by jsExceptionReport; it decides whether
     * callCocosGod caches a command or runs it.
     */
    public static boolean is_cocos_created = false;
    private static boolean is_cocos_running = false;
    private static boolean is_cocos_capture_touch = false;

    public static boolean isMultipleTouchEnabled = false;

    public CocosViewModule(ReactApplicationContext reactContext) {
        super(reactContext);
        CocosViewModule.reactContext = reactContext;
        sCocosViewModule = this;
    }

    public static void callRNGod(String fName, String fParam, String callbackIds) {
        if (sCocosViewModule != null) {
            WritableMap params = Arguments.createMap();
            params.putString("fName", fName);
            params.putString("fParam", fParam);
            params.putString("callbackIds", callbackIds);
            sCocosViewModule.sendEvent(reactContext, "CocosEvent", params);
        }
    }

    public static void jsExceptionReport(String location, String message, String stack) {
        try {
            JSONObject exceptionDes = new JSONObject();
            // JSONObject.quote escapes each value and wraps it in quotes, so location a, message b
            // and stack c give {"location":"a","message":"b","stack":"c"}.
            exceptionDes.put("fail_reason", String.format("{\"location\":%s,\"message\":%s,\"stack\":%s}", JSONObject.quote(location), JSONObject.quote(message), JSONObject.quote(stack)));
            TDAnalytics.track("error", exceptionDes);

            // The extras are attached only inside this scope, so they go only with this captured
            // exception.
            Sentry.withScope(scope -> {
                scope.setExtra("location", location);
                scope.setExtra("message", message);
                scope.setExtra("stack", stack);
                Sentry.captureException(new Exception("CocosJSException"));
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Clearing the flag makes later callCocosGod commands wait in the cache until runCacheCmd.
        // The callbackId sent here is the int -1, unlike the string callbackIds that callRNGod
        // sends.
        if (sCocosViewModule != null) {
            is_cocos_created = false;
            WritableMap params = Arguments.createMap();
            params.putString("fName", "resetCocos");
            params.putString("fParam", "");
            params.putInt("callbackId", -1);
            sCocosViewModule.sendEvent(reactContext, "CocosEvent", params);
        }
    }

    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactMethod
    public void callCocosGod(String fName, String fParam, int callbackId) {
        // For example, fName init, fParam {} and callbackId 3 give
        // window.g_rnGodCallback("init","{}",3). Locale.ROOT keeps the digits of %d in ASCII.
        String commandStr = String.format(Locale.ROOT, "window.g_rnGodCallback(%s,%s,%d)", toJsString(fName), toJsString(fParam), callbackId);
        // The cache is shared with the GL thread's replay, so a command is queued only while no
        // replay runs, and is replayed by the next runCacheCmd.
        synchronized (mCommandCache) {
            if (!is_cocos_created) {
                mCommandCache.add(commandStr);
            } else {
                Cocos2dxViewLayout.getInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString(commandStr);
                    }
                });
            }
        }
    }

    /**
     * quote escapes quotes, backslashes and control characters. U+2028 and U+2029 are escaped as
     * well, because older JS does not allow them raw inside a string literal. A null value becomes
     * the quoted text "null".
     */
    private static String toJsString(String value) {
        return JSONObject.quote(String.valueOf(value))
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    @ReactMethod
    public void setMultipleTouchEnabled(boolean value) {
        isMultipleTouchEnabled = value;
    }

    @ReactMethod
    public void isLoadingFinish(Promise promise) {
        // Always resolves with 1.
        promise.resolve(1);
    }

    @ReactMethod
    public void runCacheCmd() {
        // The flag is set before the replay is posted, so calls that come in from this point skip
        // the cache.
        is_cocos_created = true;
        Cocos2dxViewLayout.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mCommandCache) {
                    if (mCommandCache.size() > 0) {
                        // Runs the commands in the order they were added, and clearing after the
                        // loop means each one runs once.
                        for (int i = 0; i < mCommandCache.size(); i++) {
                            Cocos2dxJavascriptJavaBridge.evalString(mCommandCache.get(i));
                        }
                    }
                    mCommandCache.clear();
                }
            }
        });
    }

    @ReactMethod
    public void onResume(Promise promise) {
        // Passes the lifecycle call to the Cocos GL surface view and resolves true afterwards.
        Cocos2dxViewLayout.getInstance().getGLSurfaceView().onResume();
        promise.resolve(true);
    }

    @ReactMethod
    public void onPause(Promise promise) {
        Cocos2dxViewLayout.getInstance().getGLSurfaceView().onPause();
        promise.resolve(true);
    }

    @ReactMethod
    public void updateViewSize(double width, double height, Promise promise) {
        Activity currentActivity = getCurrentActivity();
        // Resolves on the UI thread of the current Activity, so that Activity must not be null.
        currentActivity.runOnUiThread(() -> {
            promise.resolve(true);
        });
    }
    @ReactMethod
    public void update(Promise promise) {
        // Asks the GL surface view for one more frame.
        Cocos2dxViewLayout.getInstance().getGLSurfaceView().requestRender();
        promise.resolve(true);
    }

    @ReactMethod
    public void setLoadingPageMount() {
        CocosModuleManager.getInstance().setLoadingPageMount();
    }

    @ReactMethod
    public void appLoadStart() {
        // These calls need the manager's current Activity, which must already be set through
        // CocosModuleManager.setCurrentActivity.
        CocosModuleManager.getInstance().appLoadStart();
    }

    @ReactMethod
    public void appLoadEnd() {
        CocosModuleManager.getInstance().appLoadEnd();
    }
}
