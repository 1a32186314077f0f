/*
 * Exposes a React Native module, "ShareKVModule", that reads and writes shared key/value settings
 * through a content provider at a fixed URI. Both bridge methods use the current activity's
 * content resolver and hand the work to companion functions, which native code can also call with
 * any Context or Activity. A read goes through query and returns the text of the first column
 * name, or "{}" when nothing comes back. A write goes through update with key and value columns.
 */
package com.talsaza.ahaaadev.sharekv

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.net.Uri

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ShareKVModule(context: ReactApplicationContext?) :
    ReactContextBaseJavaModule(context!!) {
    override fun getName(): String {
        return "ShareKVModule"
    }
    /**
     * 允许覆盖同名模块
     */
    override fun canOverrideExistingModule(): Boolean {
        return true
    }

    /**
     * 通过ContentProvider读取共享配置
     */
    @ReactMethod
    private fun getShareKV(key: String, promise: Promise ) {
        // When there is no current activity, the companion call skips the query and the promise
        // resolves with the default "{}".
        promise.resolve(getShareKVForContext(currentActivity,key))
    }
    @ReactMethod
    private fun setShareKV(key: String, value: String, promise: Promise) {
        try {
            // With no current activity the write is skipped, but the promise still resolves with
            // null.
            if(currentActivity != null)
                setShareKVForContext(currentActivity,key,value)
            promise.resolve(null)
        } catch (e: IllegalArgumentException) {
            // The dev-tool app's provider is not installed.
            promise.reject(e)
        }
    }

    companion object {
        fun getShareKVForContext(act: Context?, key: String):String {
            // "{}" is the result whenever the resolver is missing, the cursor is null, or the
            // cursor has no columns.
            var res = "{}"
            act?.contentResolver?.let {
                val cursor = it.query(
                    Uri.parse("content://com.talsaza.ahaaadev.provider/godconfig"),
                    null,
                    key,
                    null,
                    null
                )
                // 提供者把值放在第一列的列名中返回
                if (cursor != null && cursor.columnCount > 0){
                    res = cursor.columnNames[0]
                }
                cursor?.close()
            }
            return res
        }

        fun setShareKVForContext(act: Activity?,key: String, value: String) {
            val values = ContentValues()
            values.put("key", key)
            values.put("value", value)
            // The empty selection means the provider receives the key only through the "key" and
            // "value" entries of the ContentValues.
            act?.contentResolver?.update(Uri.parse("content://com.talsaza.ahaaadev.provider/godconfig"), values, "", null)
        }
    }
}
