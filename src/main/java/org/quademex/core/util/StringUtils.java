/*
 * Provides string helpers for emptiness, splitting, choosing a fallback and joining map entries
 * into key=value text.
 */
package org.quademex.core.util;

import com.google.common.base.Splitter;

import java.util.List;
import java.util.Map;

/**字符串工具
 */
public abstract class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean notEmpty(String s) {
		return !isEmpty(s);
	}

	/**按分隔符拆分, 各项去掉首尾空白
	 */
	public static String[] toArray(String s, char separator) {
		// Keeps empty items: "a, ,b" split on ',' gives ["a", "", "b"].
		List<String> items = Splitter.on(separator).trimResults().splitToList(s);
		return items.toArray(new String[items.size()]);
	}

	/**第一个不为空时取第一个, 否则取第二个
	 */
	public static String select(String first, String second) {
		// An empty first value counts as absent: ("", "x") gives "x".
		return isEmpty(first) ? second : first;
	}

	/**拼装 key=value 对
	 * @param ignoreEmpty 为true时略过值为空的项
	 */
	public static String toString(Map<?, ?> map, String separator, String equalSign, boolean ignoreEmpty) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			// Null values become empty strings, so ignoreEmpty drops them as well.
			String value = entry.getValue() == null ? "" : entry.getValue().toString();
			if (ignoreEmpty && value.isEmpty()) {
				continue;
			}
			// A separator is written only between written items, so a skipped entry leaves no
			// doubled separator. For example, a LinkedHashMap {a=1, b=null, c=3} with "&", "=" and
			// true gives "a=1&c=3".
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(entry.getKey()).append(equalSign).append(value);
		}
		return sb.toString();
	}
}
