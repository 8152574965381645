package org.quademex.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**日期工具
 */
public abstract class DateUtils {

	/**格式 yyyy-MM-dd HH:mm:ss
	 */
	public static String formatDate(Date date) {
		// Makes a new formatter on each call, because a SimpleDateFormat must not be shared
		// between threads; the default time zone applies.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
