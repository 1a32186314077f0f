/*
 * Event name string constants; the only one marks an app installation.
 */
package com.talsaza.mathufo.customplugin.constants

object EventName {
    /**
     * 应用安装事件
     */
    const val APP_INSTALLATION = "AppInstall"
}
