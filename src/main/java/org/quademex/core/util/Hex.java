/*
 * Encodes bytes as lowercase hexadecimal, two characters per byte; for example, {0x0A, 0xFF} gives
 * "0aff".
 */
package org.quademex.core.util;

import com.google.common.io.BaseEncoding;

/**十六进制编码
 */
public abstract class Hex {

	public static String encodeHexString(byte[] data) {
		return BaseEncoding.base16().lowerCase().encode(data);
	}
}
