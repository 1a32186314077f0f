/*
 * Human-readable labels for app stores and content platforms, kept as compile-time string
 * constants.
 */
package com.talsaza.mathufo.customplugin.constants

object Channel {
    const val HUAWEI_STORE = "华为应用商店"
    const val VIVO_STORE = "VIVO应用商店"
    const val OPPO_STORE = "OPPO应用商店"
    const val XIAOMI_STORE = "小米应用商店"
    const val TECENT_STORE = "应用宝"
    const val SEEWO = "希沃"
    const val TIKTOK = "抖音"
}
