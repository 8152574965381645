/*
 * Drives a SocketServer with JSON commands and TCP-proxy detection over real loopback sockets. The
 * tests cover command replies and failures, probes that are not frames, frames split across
 * writes, a forwarding proxy, the Flash policy server, and an RSA-then-AES key exchange. The main
 * server starts once for the class, after the commands are registered; tests that need another
 * server start and shut down their own.
 */
package org.quademex.command.tcp.io;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.quademex.command.tcp.TestSupport.HI;
import static org.quademex.command.tcp.TestSupport.connect;
import static org.quademex.command.tcp.TestSupport.readFrame;
import static org.quademex.command.tcp.TestSupport.readReply;
import static org.quademex.command.tcp.TestSupport.readToEnd;
import static org.quademex.command.tcp.TestSupport.send;
import static org.quademex.command.tcp.TestSupport.start;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jboss.netty.channel.ChannelPipeline;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quademex.command.tcp.TestSupport;
import org.quademex.command.tcp.flash.FlashSecurityServer;
import org.quademex.command.tcp.flash.FlashSecurityUtils;
import org.quademex.command.tcp.proxy.ProxyPipelineFactory;
import org.quademex.command.tcp.security.DecryptHandler;
import org.quademex.command.tcp.security.EncryptHandler;
import org.quademex.command.tcp.security.SecurityKeyHandler;
import org.quademex.json.JsonEngine;

public class SocketServerTest {

	/**
	 * Ends with the zero byte on which the Flash decoder splits frames.
	 */
	private static final byte[] POLICY_REQUEST = "<policy-file-request/>\0".getBytes(UTF_8);
	/**
	 * The expected reply, taken from the same buffer the server sends, trailing zero byte
	 * included.
	 */
	private static final String POLICY = FlashSecurityUtils.responseBuffer.toString(UTF_8);

	private static SocketServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.registerCommands();
		SocketServerPipelineFactory factory = new SocketServerPipelineFactory(new JsonEngine());
		// Needed by theProxyForwardsTheClientsAddress, whose proxy sits in front of this server.
		factory.setDetectTcpProxy(true);
		server = start(new SocketServer(factory));
	}

	@AfterClass
	public static void stopServer() {
		server.shutdown();
	}

	@Test
	public void commandsGetTheirReplies() throws Exception {
		try (Socket socket = connect(server)) {
			send(socket, 1001, HI);
			// Both context values reach the reply: the loopback address and the protocol name
			// "Socket".
			assertEquals("1001.{\"code\":0,\"text\":\"hi\",\"remoteAddress\":\"127.0.0.1\",\"channelProtocol\":\"Socket\"}", readReply(socket));
			send(socket, 1002, HI);
			// A service that throws still gets a reply, with code 1.
			assertTrue(readReply(socket).startsWith("1002.{\"code\":1,"));
			// an unknown code gets no reply, and the connection goes on
			send(socket, 9999, HI);
			// Its reply proves the connection survived the unknown code 9999.
			send(socket, 1001, HI);
			assertTrue(readReply(socket).startsWith("1001.{\"code\":0,"));
			// a reply that can't be written closes the connection
			send(socket, 1003, HI);
			// Zero bytes before the end of the stream: the server closed the connection without
			// replying.
			assertEquals(0, readToEnd(socket).length);
		}
	}

	@Test
	public void probesGetPlainAnswersAndTooLongFramesClose() throws Exception {
		// An HTTP request on the socket port gets just "200" and then a close.
		assertEquals("200", new String(probe("GET / HTTP/1.0\r\n\r\n".getBytes(UTF_8)), UTF_8));
		assertEquals(POLICY, new String(probe(POLICY_REQUEST), UTF_8));
		// The declared length is 10 * 1024 + 1 = 10241, so the server closes the connection
		// without sending anything.
		assertEquals(0, probe(ByteBuffer.allocate(8).putInt(10 * 1024 + 1).putInt(1001).array()).length);
	}

	private static byte[] probe(byte[] data) throws Exception {
		try (Socket socket = connect(server)) {
			socket.getOutputStream().write(data);
			return readToEnd(socket);
		}
	}

	@Test
	public void aFrameInPartsIsReadWhenWhole() throws Exception {
		byte[] data = HI.getBytes(UTF_8);
		// The length counts the code plus the data, as in TestSupport.send: 13 + 4 = 17.
		byte[] frame = ByteBuffer.allocate(data.length + 8).putInt(data.length + 4).putInt(1001).put(data).array();
		try (Socket socket = connect(server)) {
			OutputStream out = socket.getOutputStream();
			// The first 6 bytes cover the length and half of the code, so the server must wait for
			// the rest.
			out.write(frame, 0, 6);
			out.flush();
			// The pause gives the first part time to arrive on its own.
			Thread.sleep(200);
			out.write(frame, 6, frame.length - 6);
			assertTrue(readReply(socket).startsWith("1001.{\"code\":0,"));
		}
	}

	@Test
	public void theProxyForwardsTheClientsAddress() throws Exception {
		// The proxy gets its own free port and forwards to the main server's address.
		SocketServer proxy = start(new SocketServer(new ProxyPipelineFactory(server.getSocketAddress(), 0)));
		try (Socket socket = new Socket()) {
			socket.bind(new InetSocketAddress("127.0.0.2", 0));
			socket.connect(proxy.getSocketAddress());
			socket.setSoTimeout(5000);
			send(socket, 1001, HI);
			assertTrue(readReply(socket).contains("\"remoteAddress\":\"127.0.0.2\""));
		} finally {
			proxy.shutdown();
		}
	}

	@Test
	public void theFlashServerAnswersThePolicy() throws Exception {
		FlashSecurityServer flash = start(new FlashSecurityServer() {
		});
		try (Socket socket = connect(flash)) {
			socket.getOutputStream().write(POLICY_REQUEST);
			assertEquals(POLICY, new String(readToEnd(socket), UTF_8));
		} finally {
			flash.shutdown();
		}
	}

	@Test
	public void theKeyExchangeThenEncryptedCommands() throws Exception {
		// Subclassed to add the key-exchange and crypto handlers to the default pipeline.
		SocketServer secure = start(new SocketServer(new SocketServerPipelineFactory(new JsonEngine()) {
			@Override
			public ChannelPipeline getPipeline() throws Exception {
				ChannelPipeline pipeline = super.getPipeline();
				// The key handler goes before "transportDecoder", and decrypt and encrypt go
				// before "jsonDecoder", so the JSON stages see plain text while the command data
				// on the wire is encrypted.
				pipeline.addBefore("transportDecoder", "securityKey", new SecurityKeyHandler());
				pipeline.addBefore("jsonDecoder", "decrypt", new DecryptHandler());
				pipeline.addBefore("jsonDecoder", "encrypt", new EncryptHandler());
				return pipeline;
			}
		}));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		try (Socket socket = connect(secure)) {
			// Command 100000 carries the RSA public key's modulus as hex text; no exponent is
			// sent.
			send(socket, 100000, ((RSAPublicKey) pair.getPublic()).getModulus().toString(16));
			ByteBuffer reply = ByteBuffer.wrap(readFrame(socket));
			assertEquals(100000, reply.getInt());
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
			// After its code, the reply holds the AES key encrypted with the public key, which
			// only the private key opens.
			SecretKeySpec key = new SecretKeySpec(rsa.doFinal(rest(reply)), "AES");

			// From here on the data is AES-encrypted, while the length and the command code stay
			// plain.
			send(socket, 1001, aes(Cipher.ENCRYPT_MODE, key, HI.getBytes(UTF_8)));
			reply = ByteBuffer.wrap(readFrame(socket));
			assertEquals(1001, reply.getInt());
			// The reply's code is plain, and its body decrypts to the usual JSON reply.
			assertTrue(new String(aes(Cipher.DECRYPT_MODE, key, rest(reply)), UTF_8).startsWith("{\"code\":0,\"text\":\"hi\""));
		} finally {
			secure.shutdown();
		}
	}

	private static byte[] rest(ByteBuffer buffer) {
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		return data;
	}

	private static byte[] aes(int mode, SecretKeySpec key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Uses CBC with the key's own bytes as the IV, matching Crypto's rule for a set cipher
		// mode; both ends must use the same IV for the bytes to match.
		cipher.init(mode, key, new IvParameterSpec(key.getEncoded()));
		return cipher.doFinal(data);
	}
}
