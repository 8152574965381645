/*
 * Gives the tests a fixed set of dispatcher commands, servers bound to loopback on free ports, and
 * a blocking client for the wire format. A frame is a 4-byte big-endian length, then a 4-byte
 * command code, then the payload; send writes that shape, and readFrame and readReply read it.
 * registerCommands must run before a socket server receives commands, and start must return before
 * connect is called.
 */
package org.quademex.command.tcp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.local.DefaultLocalClientChannelFactory;
import org.quademex.command.CommandConfig;
import org.quademex.command.MessageDispatcher;
import org.quademex.command.Response;
import org.quademex.command.tcp.example.EchoRequest;
import org.quademex.command.tcp.example.EchoResponse;
import org.quademex.command.tcp.example.EchoService;
import org.quademex.command.tcp.support.ServerSupport;
import org.springframework.beans.factory.InitializingBean;

/** Commands, servers on free loopback ports and a framed socket client for the tests. */
public class TestSupport {

	/**
	 * Shared by the tests: code 1001, name echo.say, handled by EchoService.say.
	 */
	public static final CommandConfig ECHO = new CommandConfig(1001, "echo", "say", new EchoService());

	/**
	 * The JSON body of an EchoRequest whose text is "hi".
	 */
	public static final String HI = "{\"text\":\"hi\"}";

	/** 1001 echo.say, the example command; 1002 echo.fail, which throws; 1003 echo.unwritable, whose response can't be written. */
	public static void registerCommands() {
		// Replaces whatever the dispatcher held before. 1002 and 1003 use this class's own
		// methods, which CommandConfig finds by name.
		MessageDispatcher.getInstance().setCommands(Arrays.asList(ECHO, new CommandConfig(1002, "echo", "fail", new TestSupport()),
				new CommandConfig(1003, "echo", "unwritable", new TestSupport())));
	}

	/**
	 * Public so that CommandConfig's lookup finds it. The exception reaches the dispatcher wrapped
	 * by reflection, and the socket test expects a reply with code 1.
	 */
	public EchoResponse fail(EchoRequest request) {
		throw new IllegalStateException("fails on purpose");
	}

	public Unwritable unwritable(EchoRequest request) {
		return new Unwritable();
	}

	/**
	 * Its getter throws while the response is serialized, so the server cannot write a reply; the
	 * socket test expects the connection to close.
	 */
	public static class Unwritable extends Response {
		public String getText() {
			throw new IllegalStateException("can not be written");
		}
	}

	public static int freePort() throws IOException {
		// Port 0 asks the system for any free port, and closing the socket frees it for the
		// server.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** Binds the server to 127.0.0.1 on a free port and starts it. */
	public static <T extends ServerSupport> T start(T server) throws Exception {
		// The address is set before afterPropertiesSet and start, so the server comes up on this
		// port.
		server.setSocketAddress(new InetSocketAddress("127.0.0.1", freePort()));
		((InitializingBean) server).afterPropertiesSet();
		server.start();
		return server;
	}

	public static Socket connect(ServerSupport server) throws IOException {
		Socket socket = new Socket("127.0.0.1", server.getSocketAddress().getPort());
		// Reads block for at most 5 seconds, so a missing reply fails the test with
		// SocketTimeoutException instead of hanging.
		socket.setSoTimeout(5000);
		return socket;
	}

	public static void send(Socket socket, int command, byte[] data) throws IOException {
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		// The length counts the 4-byte code plus the data: the 13 bytes of HI are sent as length
		// 17, then the code, then the 13 bytes.
		out.writeInt(data.length + 4);
		out.writeInt(command);
		out.write(data);
		out.flush();
	}

	public static void send(Socket socket, int command, String json) throws IOException {
		send(socket, command, json.getBytes(StandardCharsets.UTF_8));
	}

	/** One frame without its length: the command code and the data. */
	public static byte[] readFrame(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// The length read first sizes the array, and readFully waits until the whole frame has
		// arrived.
		byte[] frame = new byte[in.readInt()];
		in.readFully(frame);
		return frame;
	}

	/** One frame as "code.data". */
	public static String readReply(Socket socket) throws IOException {
		byte[] frame = readFrame(socket);
		// The first 4 bytes are the big-endian command code and the rest is UTF-8 text; code 1001
		// with {"code":0,...} gives "1001.{"code":0,...}".
		int command = ByteBuffer.wrap(frame).getInt();
		return command + "." + new String(frame, 4, frame.length - 4, StandardCharsets.UTF_8);
	}

	/** All bytes up to the server's close; fails on a time-out. */
	public static byte[] readToEnd(Socket socket) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = socket.getInputStream();
		byte[] buffer = new byte[1024];
		// read returns -1 only when the server closes; with the 5-second time-out, a server that
		// stays open makes this throw.
		for (int n; (n = in.read(buffer)) >= 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static Channel channel() {
		// A local channel with an empty pipeline, connected to nothing, for tests of single
		// handlers.
		return new DefaultLocalClientChannelFactory().newChannel(Channels.pipeline());
	}
}
