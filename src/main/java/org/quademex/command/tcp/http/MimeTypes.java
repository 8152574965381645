/*
 * Maps a handful of file extensions to content types through a fixed table, filled once when the
 * class loads.
 */
package org.quademex.command.tcp.http;

import java.util.HashMap;
import java.util.Map;

/**文件扩展名对应的mime类型
 */
public abstract class MimeTypes {

	private static final Map<String, String> types = new HashMap<String, String>();

	static {
		types.put("txt", "text/plain");
		types.put("html", "text/html");
		types.put("xml", "text/xml");
		types.put("json", "application/json");
		types.put("js", "application/javascript");
		types.put("css", "text/css");
	}

	/**
	 * @param extension 扩展名
	 * @return mime类型, 未知为null
	 */
	public static String get(String extension) {
		// The lookup is exact, with no leading dot and no case folding: "html" finds text/html,
		// while ".html" or "HTML" gives null.
		return types.get(extension);
	}
}
