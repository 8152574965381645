/*
 * Runs an HttpServer on a free loopback port with four URI mappings: a fixed text page, a handler
 * that throws, and two Hessian endpoints. The tests check status codes, the content type and
 * Hessian calls over real HTTP. The server starts once for the class and is shut down after all
 * tests have run.
 */
package org.quademex.command.tcp.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.quademex.command.tcp.TestSupport.start;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quademex.command.tcp.example.Echo;
import org.quademex.command.tcp.example.EchoRequest;
import org.quademex.command.tcp.example.EchoService;
import org.quademex.command.tcp.http.handler.HessianHandler;

import com.caucho.hessian.client.HessianProxyFactory;
import com.google.common.io.ByteStreams;

public class HttpServerTest {

	/** A service that takes any object. */
	public interface Typed {
		/**
		 * Takes Object so that the test can see which class the server decoded the sent value
		 * into.
		 */
		String typeOf(Object value);
	}

	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		HessianHandler hessian = new HessianHandler();
		hessian.setService(new EchoService());
		hessian.setServiceInterface(Echo.class);
		// initialize runs only after the service and the interface have been set.
		hessian.initialize();
		HessianHandler typed = new HessianHandler();
		// Answers with the class name of the decoded argument.
		typed.setService((Typed) value -> value.getClass().getName());
		typed.setServiceInterface(Typed.class);
		typed.initialize();
		Map<String, HttpHandler> mappings = new HashMap<String, HttpHandler>();
		// textResponse gives the body "hello" typed by the "html" extension, which the client sees
		// as text/html; charset=UTF-8.
		mappings.put("/text", request -> HttpUtils.textResponse("hello", "html"));
		mappings.put("/fails", request -> {
			throw new IllegalStateException("fails on purpose");
		});
		mappings.put("/hessian", hessian);
		mappings.put("/typed", typed);
		SimpleServletMappingHandler handler = new SimpleServletMappingHandler();
		handler.setMappings(mappings);
		server = start(new HttpServer(new HttpServerPipelineFactory(handler)));
	}

	@AfterClass
	public static void stopServer() {
		server.shutdown();
	}

	@Test
	public void urisMapToTheirHandlers() throws Exception {
		// The root gets 200 even though no "/" mapping is registered here, while an unmapped path
		// gets 404.
		assertEquals(200, get("/").getResponseCode());
		assertEquals(404, get("/missing").getResponseCode());
		// The query and the trailing slash are dropped before lookup, so this request reaches
		// /text.
		HttpURLConnection text = get("/text/?a=1");
		assertEquals("text/html; charset=UTF-8", text.getContentType());
		try (InputStream in = text.getInputStream()) {
			assertEquals("hello", new String(ByteStreams.toByteArray(in), UTF_8));
		}
		// An exception thrown by a handler becomes a 500.
		assertEquals(500, get("/fails").getResponseCode());
	}

	@Test
	public void hessianCallsTheService() throws Exception {
		Echo echo = (Echo) new HessianProxyFactory().create(Echo.class, url("/hessian"));
		assertEquals("hi", echo.echo("hi"));
		// A plain GET, which is not a Hessian call, gets 400.
		assertEquals(400, get("/hessian").getResponseCode());
	}

	@Test
	public void hessianReadsOnlyJavaTypesAndThoseOfTheServicesPackage() throws Exception {
		HessianProxyFactory factory = new HessianProxyFactory();
		// Lets the client send classes that are not Serializable, such as HttpServerTest and
		// EchoRequest.
		factory.getSerializerFactory().setAllowNonSerializable(true);
		Typed typed = (Typed) factory.create(Typed.class, url("/typed"));
		// HttpServerTest is in the service interface's package, so the server rebuilds it as its
		// own class.
		assertEquals(HttpServerTest.class.getName(), typed.typeOf(new HttpServerTest()));
		// a class from elsewhere is read as a map, as one the server doesn't have
		assertEquals("java.util.HashMap", typed.typeOf(new EchoRequest()));
	}

	private static String url(String uri) {
		return "http://127.0.0.1:" + server.getSocketAddress().getPort() + uri;
	}

	/**
	 * openConnection only prepares the request; getResponseCode or getInputStream sends the GET.
	 */
	private static HttpURLConnection get(String uri) throws Exception {
		return (HttpURLConnection) new URL(url(uri)).openConnection();
	}
}
