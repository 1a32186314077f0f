/*
 * Serves as a launcher that never shows its own UI. It records an icon name taken from the
 * launching class name, then settles on HD (landscape) or portrait mode. The mode is worked out
 * once from the install channel and stored under "is_hd_mode" through CocosModuleManager, so later
 * launches reuse the stored value. It then forwards the launch data URI and the "JMessageExtra"
 * extra to LandscapeActivity or PortraitActivity and finishes itself.
 */
package com.talsaza.mathufo

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.cocos.CocosModuleManager
import com.talsaza.mathufo.customplugin.appdownloader.AppDownloaderModule

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 平板适配：按屏幕尺寸区分手机与平板
        Log.i(
            "MainActivity",
            "context.getResources().getConfiguration().screenLayout : " + resources.configuration
                .screenLayout
        )
        val type =
            if (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK < Configuration.SCREENLAYOUT_SIZE_LARGE) "Phone" else "Tablet"
        Log.i("MainActivity", "type : $type")

        // 入口别名类名中 MainActivity 之后的部分即图标名
        val activityName = componentName.className
        // For example, a class name ending in "MainActivityBlue" gives the icon name "Blue".
        val icon = activityName.split("MainActivity")[1]
        CocosModuleManager.getInstance().setItem("react_native_change_icon_name", icon)

        // 首次启动时按渠道白名单决定是否启用高清（横屏）模式
        var isHDMode =
            CocosModuleManager.getInstance().getItem("is_hd_mode")
        // An empty stored value means no mode has been chosen yet, so the channel check runs only
        // until a value has been saved.
        if (isHDMode == "") {
            val white_list: Array<String> = arrayOf(
                "步步高", "读书郎", "优学派", "小霸王", "学习机", "科大讯飞",
                "希沃", "京东方", "懒人教育", "展览馆专用", "小度学习机", "好未来"
            )
            val channel = AppDownloaderModule.getChannel(application)
            isHDMode = if (white_list.contains(channel)) "true" else "false"
            CocosModuleManager.getInstance()
                .setItem("is_hd_mode", isHDMode)
        }
        Log.i("MainActivity", "is_hd_mode : $isHDMode isLetterboxed:" + this.isLetterboxed())
        if (isHDMode == "true") {
            Log.i("MainActivity", "start LandscapeActivity")
            startActivity(
                Intent(this, LandscapeActivity::class.java).setData(intent.getData()).putExtra(
                    "JMessageExtra",
                    intent.getStringExtra("JMessageExtra")
                )
            )
        } else {
            Log.i("MainActivity", "start PortraitActivity")
            startActivity(
                Intent(this, PortraitActivity::class.java).setData(intent.getData()).putExtra(
                    "JMessageExtra",
                    intent.getStringExtra("JMessageExtra")
                )
            )
        }
        // Finishing here takes this launcher out of the back stack, so pressing back from the
        // started activity does not return to it.
        finish()
    }
}
