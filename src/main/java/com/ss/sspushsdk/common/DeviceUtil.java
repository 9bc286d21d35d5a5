/*
 * Walks every network interface and each of its addresses, skipping loopback, and returns the
 * first address of the requested family. IPv6 results lose their zone suffix and are uppercased.
 * No match, no interfaces or a SocketException all give an empty string.
 */
package com.ss.sspushsdk.common;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public class DeviceUtil {

	/**
	 * 取得本機第一個非迴路(loopback)的IP位址
	 * @param useIPv4  true:取IPv4位址, false:取IPv6位址
	 * @return IP位址字串，沒有時為空字串
	 */
	public static String getIpAddress(boolean useIPv4) {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces == null) {
				return "";
			}
			for (NetworkInterface networkInterface : Collections.list(interfaces)) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address.isLoopbackAddress()) {
						continue;
					}
					String hostAddress = address.getHostAddress();
					boolean isIPv4 = address instanceof Inet4Address;
					if (useIPv4 && isIPv4) {
						return hostAddress;
					}
					if (!useIPv4 && !isIPv4) {
						// 去掉IPv6的區域(zone)後綴，如 %wlan0
						int delim = hostAddress.indexOf('%');
						// An address without '%' is kept whole; either way the hex letters come
						// back uppercase.
						return (delim < 0 ? hostAddress : hostAddress.substring(0, delim)).toUpperCase();
					}
				}
			}
		} catch (SocketException e) {
			Logger.error(DeviceUtil.class, "取得IP位址失敗:" + e.getMessage());
		}
		return "";
	}
}
