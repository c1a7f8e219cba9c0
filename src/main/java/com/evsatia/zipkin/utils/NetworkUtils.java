/*
 * Static helpers for local IPv4 addresses: finding a site-local address for this host, and packing
 * a dotted address into an int.
 */
package com.evsatia.zipkin.utils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 网络工具类
 */
public class NetworkUtils {

    //本机局域网 IPv4 地址, 没有时取本机地址
    public static String getSiteIp() {
        try {
            // Takes the first site-local IPv4 address in interface enumeration order; loopback and
            // IPv6 are skipped.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
            return InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            return "127.0.0.1";
        }
    }

    //IPv4 地址转为整数 a<<24|b<<16|c<<8|d
    public static int ip2Num(String ip) {
        String[] parts = ip.split("\\.");
        return Integer.parseInt(parts[0]) << 24 | Integer.parseInt(parts[1]) << 16
                | Integer.parseInt(parts[2]) << 8 | Integer.parseInt(parts[3]);
    }
}
