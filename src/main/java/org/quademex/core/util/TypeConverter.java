/*
 * Parses decimal ints, falling back to a default value.
 */
package org.quademex.core.util;

/**类型转换
 */
public abstract class TypeConverter {

	/**
	 * @return 数值, 不是数字时为defaultValue
	 */
	public static int toInt(String s, int defaultValue) {
		// Null, "", "1.5" and values beyond the int range all throw NumberFormatException and give
		// defaultValue.
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
