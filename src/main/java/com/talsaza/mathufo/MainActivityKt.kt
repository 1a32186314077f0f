/*
 * Adds an extension on MainActivity that reports whether the window is smaller than the largest
 * window it could have, which MainActivity only writes to its log.
 */
@file:JvmName("MainActivityKt")

package com.talsaza.mathufo

import androidx.window.layout.WindowMetricsCalculator

// 判断当前窗口是否未占满可用的最大窗口（被缩放显示）
fun MainActivity.isLetterboxed():Boolean{
    // In multi-window mode the result is always false.
    return if (isInMultiWindowMode) false else{
        val metricsCalculator = WindowMetricsCalculator.getOrCreate()
        val currentMetrics = metricsCalculator.computeCurrentWindowMetrics(this)
        val currentRect = currentMetrics.bounds
        val maximumMetrics = metricsCalculator.computeMaximumWindowMetrics(this)
        val maximumRect = maximumMetrics.bounds
        // Only the long axis of the maximum bounds is compared. For example, with maximum bounds
        // of 1080x2400 and current bounds of 1080x2000, the mode is portrait and 2000 < 2400, so
        // the result is true.
        val portraitMode = maximumRect.height() > maximumRect.width()
        (portraitMode && currentRect.height() < maximumRect.height()) ||
                (!portraitMode && currentRect.width() < maximumRect.width())
    }


}
