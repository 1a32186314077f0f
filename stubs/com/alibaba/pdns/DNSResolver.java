// Stand-in for Alibaba Cloud's HTTP DNS client (its SDK and servers are not available here):
// answers with the first IPv4 address the system resolver gives for the host.
package com.alibaba.pdns;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class DNSResolver {
    private static final DNSResolver sInstance = new DNSResolver();

    public static DNSResolver getInstance() {
        return sInstance;
    }

    public String getIPV4ByHost(String host) {
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address instanceof Inet4Address) return address.getHostAddress();
            }
        } catch (UnknownHostException e) {
            return null;
        }
        return null;
    }
}
