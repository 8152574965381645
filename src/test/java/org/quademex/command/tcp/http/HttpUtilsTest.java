/*
 * Checks HttpUtils on requests built in memory: parameters from a GET query and from a POST body,
 * a query string built back from those parameters, URI trimming, and client-IP lookup from proxy
 * headers.
 */
package org.quademex.command.tcp.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.quademex.command.tcp.http.HttpUtils.realIPFromProxy;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.junit.Test;

public class HttpUtilsTest {

	@Test
	public void parametersComeFromTheQueryOrThePostBody() throws Exception {
		Map<String, String> expected = new LinkedHashMap<String, String>();
		expected.put("x", "1");
		expected.put("y", "b c");
		// %20 is decoded, so y reads "b c". The LinkedHashMap keeps x before y, although map
		// equality ignores order.
		assertEquals(expected, HttpUtils.getParameters(request(HttpMethod.GET, "/a?x=1&y=b%20c")));
		HttpRequest post = request(HttpMethod.POST, "/a");
		// The same pairs sent as a form body give the same map.
		post.setContent(ChannelBuffers.copiedBuffer("x=1&y=b%20c", UTF_8));
		assertEquals(expected, HttpUtils.getParameters(post));
		// Built without encoding, so the space stays a plain space.
		assertEquals("x=1&y=b c", HttpUtils.buildQueryString(expected));
	}

	@Test
	public void uriLosesItsQueryAndTrailingSlash() {
		assertEquals("/a/b", HttpUtils.getUri("/a/b/?q=1"));
	}

	@Test
	public void realIpComesFromTheProxyHeaders() {
		HttpRequest forwarded = request(HttpMethod.GET, "/");
		forwarded.headers().set("X-Forwarded-For", "unknown, 192.0.2.1, 192.0.2.2");
		assertEquals("192.0.2.1", realIPFromProxy(forwarded));
		HttpRequest proxied = request(HttpMethod.GET, "/");
		// With no X-Forwarded-For header, the value comes from Proxy-Client-IP.
		proxied.headers().set("Proxy-Client-IP", "192.0.2.3");
		assertEquals("192.0.2.3", realIPFromProxy(proxied));
	}

	private static HttpRequest request(HttpMethod method, String uri) {
		return new DefaultHttpRequest(HttpVersion.HTTP_1_1, method, uri);
	}
}
