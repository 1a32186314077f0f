package com.talsaza.mathufo.customplugin.nativeutils.webdav

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/**
 * Binding returns LocalBinder, so a client in the same process can read service and call this
 * instance directly.
 */
class WebDavAndroidService : Service() {

    private val binder = LocalBinder()

    inner class LocalBinder : Binder() {
        val service: WebDavAndroidService
            get() = this@WebDavAndroidService
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    // 返回常量：服务被杀死后，不会重建
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return Service.START_NOT_STICKY
    }
}
