/*
 * Starts real WebSocket servers and talks to them over a plain socket. Each test does the upgrade
 * handshake by hand, then sends and reads single unfragmented text frames. One test checks the
 * namespace style with proxy detection on, where the echo reply reports the forwarded client
 * address. The other checks the command style, where replies carry the numeric code. Each server
 * is shut down in a finally block so a failed assertion does not leave it running.
 */
package org.quademex.command.tcp.websocket;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.quademex.command.tcp.TestSupport.HI;
import static org.quademex.command.tcp.TestSupport.connect;
import static org.quademex.command.tcp.TestSupport.start;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quademex.command.tcp.TestSupport;
import org.quademex.json.JsonEngine;

public class WebSocketServerTest {

	@BeforeClass
	public static void registerCommands() {
		TestSupport.registerCommands();
	}

	@Test
	public void namespaceStyleSeesTheForwardedAddress() throws Exception {
		WebSocketServerPipelineFactory factory = new WebSocketServerPipelineFactory(new JsonEngine());
		factory.setDetectTcpProxy(true);
		WebSocketServer server = start(new WebSocketServer(factory));
		// With proxy detection on, the first address in X-Forwarded-For is expected as the
		// remoteAddress in the reply.
		try (Socket socket = handshake(server, "X-Forwarded-For: 192.0.2.7, 127.0.0.1\r\n")) {
			// text that cannot be routed gets no reply
			sendText(socket, "echo.unknown." + HI);
			sendText(socket, "echo.say." + HI);
			// Since the unknown command got no reply, the first frame read is the answer to
			// echo.say.
			assertEquals("echo.say.{\"code\":0,\"text\":\"hi\",\"remoteAddress\":\"192.0.2.7\",\"channelProtocol\":\"WebSocket\"}", readText(socket));
		} finally {
			server.shutdown();
		}
	}

	@Test
	public void commandStyleUsesTheCode() throws Exception {
		// The true argument gives the command-code style that this test exercises.
		WebSocketServer server = start(new WebSocketServer(new WebSocketServerPipelineFactory(true, new JsonEngine())));
		try (Socket socket = handshake(server, "")) {
			// Text with no dot is not routed and gets no reply, so the next frame read answers
			// 1001.
			sendText(socket, "no separator");
			sendText(socket, "1001." + HI);
			assertTrue(readText(socket).startsWith("1001.{\"code\":0,\"text\":\"hi\""));
		} finally {
			server.shutdown();
		}
	}

	private static Socket handshake(WebSocketServer server, String headers) throws IOException {
		Socket socket = connect(server);
		// The extra headers go just before the blank line that ends the request.
		String request = "GET /socket.io HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n" + headers + "\r\n";
		socket.getOutputStream().write(request.getBytes(UTF_8));
		DataInputStream in = new DataInputStream(socket.getInputStream());
		assertEquals("HTTP/1.1 101 Switching Protocols", in.readLine());
		// This skips the rest of the response headers, up to the blank line that ends them.
		while (!in.readLine().isEmpty()) {
		}
		return socket;
	}

	/** A masked text frame under 126 bytes; the zero mask leaves the text as it is. */
	private static void sendText(Socket socket, String text) throws IOException {
		byte[] data = text.getBytes(UTF_8);
		OutputStream out = socket.getOutputStream();
		// 0x81 marks a final text frame. The second byte sets the mask bit plus a 7-bit length, so
		// the text must stay under 126 bytes.
		out.write(new byte[] { (byte) 0x81, (byte) (0x80 | data.length), 0, 0, 0, 0 });
		out.write(data);
	}

	private static String readText(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// A server frame carries no mask, so the second byte is taken directly as the length. This
		// only holds for replies under 126 bytes.
		assertEquals(0x81, in.read());
		byte[] data = new byte[in.read()];
		in.readFully(data);
		return new String(data, UTF_8);
	}
}
