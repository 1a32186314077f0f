/*
 * Android package names of app-store client apps, kept as compile-time string constants. The KDoc
 * above each one names the store it belongs to.
 */
package com.talsaza.mathufo.customplugin.constants

/**
 * Holds only const vals, so it has no runtime state and needs no initialisation.
 */
object ChannelStore {
    /**
     * 360手机助手
     */
    const val QIHOO_PACKAGE_NAME = "com.qihoo.appstore"

    /**
     * 豌豆荚
     */
    const val WANDOU_PACKAGE_NAME = "com.wandoujia.phoenix2"

    /**
     * 应用宝
     */
    const val TENCENT_PACKAGE_NAME = "com.tencent.android.qqdownloader"

    /**
     * 华为
     */
    const val HUAWEI_PACKAGE_NAME = "com.huawei.appmarket"

    /**
     * vivo
     */
    const val VIVO_PACKAGE_NAME = "com.bbk.appstore"

    /**
     * oppo
     */
    const val OPPO_PACKAGE_NAME = "com.oppo.market"

    /**
     * 小米应用商店
     */
    const val XIAOMI_PACKAGE_NAME = "com.xiaomi.market"

}
