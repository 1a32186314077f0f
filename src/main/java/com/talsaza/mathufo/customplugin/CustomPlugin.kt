/*
 * The single loadingCover field ties cocosLoadStart to cocosLoadEnd, and it is read and written
 * only inside runOnUiThread blocks. Start adds a cover only when none is recorded, and end removes
 * the cover and forgets it. So repeated starts leave a single cover, and an end without a start
 * does nothing. When there is no current activity, every hook returns without effect.
 */
package com.talsaza.mathufo.customplugin

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.cocos.CocosModuleManager
import com.sensorsdata.analytics.android.sdk.SAConfigOptions
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.talsaza.mathufo.R

/**
 * Hooks of the Cocos loading and the Sensors Analytics start. They act on CocosModuleManager's
 * current activity, on its UI thread.
 */
class CustomPlugin {
    companion object {
        private var loadingCover: View? = null

        // The JS loading page covers the load from now on, so the native cover goes.
        fun setLoadingPageMount() {
            cocosLoadEnd()
        }

        // Lays a loading cover (a centred ProgressBar) over the current activity's content.
        fun cocosLoadStart() {
            val activity = CocosModuleManager.getInstance().currentActivity ?: return
            activity.runOnUiThread {
                if (loadingCover != null) return@runOnUiThread
                val cover = FrameLayout(activity).apply {
                    // The cover is clickable so that touches stop on it instead of reaching the
                    // views underneath.
                    isClickable = true
                    addView(ProgressBar(activity), FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                }
                // The cover is added after the existing content, so it is drawn on top of it.
                activity.addContentView(cover, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                loadingCover = cover
            }
        }

        fun cocosLoadEnd() {
            val activity = CocosModuleManager.getInstance().currentActivity ?: return
            activity.runOnUiThread {
                // The cover is removed through its own parent, so this works even if the current
                // activity has changed since the cover was added.
                loadingCover?.let { (it.parent as? ViewGroup)?.removeView(it) }
                loadingCover = null
            }
        }

        fun initSensorsDataSDK() {
            val activity = CocosModuleManager.getInstance().currentActivity ?: return
            // This runs on the calling thread, unlike the cover hooks.
            val options = SAConfigOptions(activity.getString(R.string.sensors_server_url))
            SensorsDataAPI.startWithConfigOptions(activity.application, options)
        }
    }
}
