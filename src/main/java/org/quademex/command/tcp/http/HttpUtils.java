/*
 * Static helpers for the HTTP server. They read request parameters from a POST body or a GET query
 * string, and normalize the request path that SimpleServletMappingHandler uses as its mapping key.
 * They find the client IP through proxy headers, falling back to the socket address, and build
 * plain-text responses and cache headers. getParameters feeds parseQueryString, which URL-decodes
 * each key and value as UTF-8.
 */
package org.quademex.command.tcp.http;

import com.google.common.base.Charsets;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.quademex.core.util.IpAddressUtils;
import org.quademex.core.util.StringUtils;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

/**http基本操作
 */
public abstract class HttpUtils {
	
	public static final char URL_AND_PARA_SEPARATOR = '?';
    
	public static final String PARAMETERS_SEPARATOR = "&";
    
    public static final String PATHS_SEPARATOR = "/";
    
    public static final String EQUAL_SIGN = "=";
	
	public static final String Encoding = "UTF-8";
	
	private static final String  ExpiresFormat = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
	
	/**取得http请求中的请求参数
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public static Map<String, String> getParameters(HttpRequest request) throws Exception {
		// POST uses the whole body as the query and ignores the URI's query string. GET takes the
		// text after the first '?'. Any other method, or a '?' at index 0, leaves query null and
		// yields an empty map.
		String query = null;
		if (HttpMethod.POST.equals(request.getMethod())) {
			query = request.getContent().toString(Charsets.UTF_8);
		} else if (HttpMethod.GET.equals(request.getMethod())) {
			String url = request.getUri();
			final int index = url.indexOf(URL_AND_PARA_SEPARATOR);
			if (index > 0) {
				query = url.substring(index + 1);
			}
		}
		return parseQueryString(query);
	}
	
	/**解析请求参数
	 * @param query 请求字符串
	 * @return  参数集
	 */
	public static Map<String, String> parseQueryString(String query) {
		if (StringUtils.isEmpty(query)) {
			return Collections.emptyMap();
		}
		Map<String, String> map = new HashMap<String, String>();
		// StringTokenizer skips empty segments, so "a=1&&b=2" yields two pairs, and a repeated key
		// keeps its last value. "a=1&b=x%20y&c" gives a=1, b="x y" and c mapped to an empty
		// string.
		StringTokenizer token = new StringTokenizer(query, PARAMETERS_SEPARATOR);
		while(token.hasMoreTokens()) {
			String item = token.nextToken();
			int index = item.indexOf(EQUAL_SIGN);
			String key = "";
			String value = "";
			// An item is split only by an '=' after its first character, and only then is the key
			// trimmed; "=v" becomes the key "=v" with an empty value.
			if (index > 0) {
				key = item.substring(0, index).trim();
				value = item.substring(index+1);
			} else {
				key = item;
			}
			map.put(decode(key), decode(value));
		}
		return map;
	}	
	
	/**参数解码
	 * @param s 参数字符串
	 * @return 解码
	 */
	private static String decode(String s) {
		if (StringUtils.isEmpty(s)) {
			return s;
		}
		 try {
			 // URLDecoder also turns '+' into a space. A malformed escape such as "%zz" throws
			 // IllegalArgumentException, which is not caught here.
			 return URLDecoder.decode(s, Encoding);
		 } catch (UnsupportedEncodingException ex) {
			 return s;
		 }
	}		
	
	/**拼装请求参数
	 * @param parasMap 参数集
	 * @return 参数字符串
	 */
	public static String buildQueryString(Map<String, String> parasMap) {
		return StringUtils.toString(parasMap, PARAMETERS_SEPARATOR, EQUAL_SIGN, false);
	}			
	
	
	/**取得请求uri.不包含参数数据
	 * @param uri 请求uri
	 */
	public static String getUri(final String uri) {
		if (StringUtils.isEmpty(uri)) {
			return PATHS_SEPARATOR;
		}
		int indexQuery = uri.indexOf(URL_AND_PARA_SEPARATOR);
		String u = uri;
		// Strips the query and then one trailing slash: "/a/b/?x=1" becomes "/a/b", "/" becomes
		// the empty string, and "/a//" becomes "/a/". A '?' at index 0 is kept.
		if (indexQuery > 0) {
			u = uri.substring(0, indexQuery);
		}
		if (u.endsWith(PATHS_SEPARATOR)) {
			int endIndex = u.lastIndexOf(PATHS_SEPARATOR);
			u = u.substring(0, endIndex);
		}
		return u;
	}		
	
	/**取得代理转发真实Ip.
	 * 一个代理转发,获取的 remote addr为代理ip,监听X-Forwarded-For字段
	 * 多个代理转发,第一个为真实ip,多个代理逗号分隔
	 * X-Forwarded-For=client, proxy1, proxy2..
	 * @param request
	 * @return  空为已经为真实ip, 其他以为代理ip
	 */
	public static String realIPFromProxy(HttpRequest request) {
		HttpHeaders headers = request.headers();
		String ip = headers.get("X-Forwarded-For");
		if (!IpAddressUtils.isEmpty(ip)) {
			String[] multiProxy = StringUtils.toArray(ip, ',');
			for (String proxy : multiProxy) {
				if (IpAddressUtils.isIpAddress(proxy)) {
					ip = proxy;
					break;
				}
			}
			return ip;
		}
		// Without X-Forwarded-For, Proxy-Client-IP is tried and then WL-Proxy-Client-IP, so the
		// result may be null.
		ip = headers.get("Proxy-Client-IP");
		if (IpAddressUtils.isEmpty(ip)) {
			ip = headers.get("WL-Proxy-Client-IP");
		}
		return ip;
	}		
	
	/**取得真实remote ip
	 * @param request http请求
	 * @param address 连接远端地址
	 * @return ip
	 */
	public static String getRemoteAddr(HttpRequest request, SocketAddress address) {
		String ip = realIPFromProxy(request);
		// The socket address is used only when the headers gave nothing and the address is an
		// InetSocketAddress; otherwise the result can stay null.
		if (IpAddressUtils.isEmpty(ip) 
				&&(address instanceof InetSocketAddress)) {
			ip = ((InetSocketAddress)address).getAddress().getHostAddress();
		}
		return ip;
	}
	
	/**构建返回内容为文本内容
	 * @param text
	 * @return
	 */
	public static HttpResponse textResponse(String text) {
		return textResponse(text, null);
	}
	
	/**构建返回内容为文本内容
	 * @param text
	 * @param extension
	 * @return
	 */
	public static HttpResponse textResponse(String text, String extension) {
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		ChannelBuffer buffer = ChannelBuffers.copiedBuffer(text, Charsets.UTF_8);
		response.setContent(buffer);
		// The one-argument overload passes null here and leaves the choice of "txt" to
		// StringUtils.select. A UTF-8 charset is appended, giving for example "text/plain;
		// charset=UTF-8".
		String ext = StringUtils.select(extension, "txt");
		String mimeType = StringUtils.select(MimeTypes.get(ext), "text/plain");
		String contentType = new StringBuilder(String.valueOf(mimeType)).append("; charset=").append(Encoding).toString();
		HttpHeaders.setHeader(response, "Content-Type", contentType);
		// writerIndex is the encoded byte count, so "héllo" gives Content-Length 6, not its 5
		// characters.
		HttpHeaders.setContentLength(response, buffer.writerIndex());
		return response;
	}
	
	/**
	 * 设置禁止客户端缓存的Header.
	 */
	public static void setNoCache(HttpResponse response) {
		HttpHeaders.setHeader(response, "Cache-Control", "no-cache");
		HttpHeaders.setHeader(response, "Pragma", "no-cache");
		HttpHeaders.setHeader(response, "Expires", "-1");
	}

	/**
	 * 设置客户端缓存过期时间
	 */
	public static void setCache(HttpResponse response, final long time) {
		HttpHeaders.setHeader(response, "Cache-Control", "public");
		// time is in milliseconds from now, so 3600000 expires in an hour. A new SimpleDateFormat
		// is made for each call because that class is not thread-safe, and Locale.US keeps the day
		// and month names in English.
		SimpleDateFormat dateFormat = new SimpleDateFormat(ExpiresFormat, Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		HttpHeaders.setHeader(response, "Expires", dateFormat.format(new Date(System.currentTimeMillis() + time)));
	}
	
}
