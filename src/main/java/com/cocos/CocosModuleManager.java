/*
 * Holds a lazily created singleton with the current Activity and an MMKV key-value store. The
 * static methods relay calls from the Cocos side into CocosViewModule, which turns them into React
 * Native events or error reports. appLoadStart and appLoadEnd post CustomPlugin calls onto the UI
 * thread of the stored Activity, so setCurrentActivity must run before either is called.
 */
package com.cocos;

import android.app.Activity;

import com.talsaza.mathufo.customplugin.CustomPlugin;
import com.tencent.mmkv.MMKV;

public class CocosModuleManager {
    private static String TAG = "CocosModuleManager";

    /**
     * Created on the first getInstance call and reused after that.
     */
    static CocosModuleManager mInstance;

    Activity mCurrentActivity = null;

    private MMKV localDB = null;

    public CocosModuleManager() {
        localDB = MMKV.defaultMMKV();
    }

    public static CocosModuleManager getInstance() {
        if (mInstance == null) {
            mInstance = new CocosModuleManager();
        }
        return mInstance;
    }

    /**
     * Reaches React Native only once a CocosViewModule has been constructed; before that the call
     * does nothing.
     */
    public static void cocosGod(String fName, String fParam, String callbackIds) {
        CocosViewModule.callRNGod(fName, fParam, callbackIds);
    }

    public static void jsExceptionReport(String location, String message, String stack) {
        CocosViewModule.jsExceptionReport(location, message, stack);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        this.mCurrentActivity = activity;
    }

    public void setLoadingPageMount() {
        CustomPlugin.Companion.setLoadingPageMount();
    }

    public void appLoadEnd() {
        // Requires a non-null mCurrentActivity; the plugin call runs on that Activity's UI thread
        // rather than on the caller's thread.
        mCurrentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomPlugin.Companion.cocosLoadEnd();
            }
        });
    }


    public void appLoadStart() {
        mCurrentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomPlugin.Companion.cocosLoadStart();
            }
        });
    }

    public void setItem(String key, String value) {
        localDB.encode(key, value);
    }

    public String getItem(String key) {
        // A missing key yields an empty string, not null.
        return localDB.decodeString(key, "");
    }

    public Boolean getBooleanItem(String key) {
        // A missing key yields false.
        return localDB.decodeBool(key, false);
    }

    public void removeAllItems() {
        localDB.clearAll();
    }
}
