/*
 * Checks IP strings for emptiness, for the proxy marker "unknown", and for valid IPv4 or IPv6
 * literals through Guava.
 */
package org.quademex.core.util;

import com.google.common.net.InetAddresses;

/**ip地址工具
 */
public abstract class IpAddressUtils {

	/**为空, 或为代理写入的"unknown"
	 */
	public static boolean isEmpty(String ip) {
		return StringUtils.isEmpty(ip) || "unknown".equalsIgnoreCase(ip);
	}

	public static boolean isIpAddress(String ip) {
		// Accepts literals only, never host names, so "localhost" gives false.
		return InetAddresses.isInetAddress(ip);
	}
}
