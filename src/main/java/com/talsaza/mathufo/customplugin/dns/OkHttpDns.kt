/*
 * Resolves hostnames for OkHttp. While DnsModule.isOpenHttpDns is true, it asks the Alibaba DNS
 * resolver for an IPv4 address. It falls back to the system resolver when that flag is off or no
 * address comes back. One shared instance is created lazily under a lock.
 */
package com.talsaza.mathufo.customplugin.dns

import android.util.Log
import com.alibaba.pdns.DNSResolver
import okhttp3.Dns
import java.net.InetAddress

class OkHttpDns private constructor() : Dns {
    private val mDNSResolver: DNSResolver = DNSResolver.getInstance()

    companion object {
        private var instance: OkHttpDns? = null
        private val lock = Any()
        fun getInstance(): OkHttpDns {
            if (instance === null) {
                synchronized(lock) {
                    if (instance === null) {
                        instance = OkHttpDns()
                    }
                }
            }
            return instance!!
        }
    }

    override fun lookup(hostname: String): List<InetAddress> {
        if (DnsModule.isOpenHttpDns) {
            val ip = mDNSResolver.getIPV4ByHost(hostname)
            Log.d("OkHttpDns", "mDnsCache IP: $ip")
            ip?.let {
                // The resolver's result is an IP literal, so this only parses it and yields one
                // address without a second lookup.
                return InetAddress.getAllByName(ip).toList()
            }
        }
        return Dns.SYSTEM.lookup(hostname)
    }
}
