/*
 * Loads the example Spring context with its servers forced onto loopback, sends one echo command
 * to the socket server on port 8888, then checks that closing the context stops that listener.
 */
package org.quademex.command.tcp.example;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.quademex.command.tcp.TestSupport.HI;
import static org.quademex.command.tcp.TestSupport.readReply;
import static org.quademex.command.tcp.TestSupport.send;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.Test;
import org.quademex.command.tcp.support.ServerSupport;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ExampleContextTest {

	@Test
	public void theContextStartsAndStopsItsServers() throws Exception {
		// Passing false delays refresh, so that the post-processor below can be added first.
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
				new String[] { "org/quademex/command/tcp/example/context.xml" }, false);
		// the example's own ports, on the loopback address only
		context.addBeanFactoryPostProcessor(factory -> factory.addBeanPostProcessor(new BeanPostProcessor() {
			@Override
			public Object postProcessBeforeInitialization(Object bean, String name) {
				if (bean instanceof ServerSupport) {
					ServerSupport server = (ServerSupport) bean;
					server.setSocketAddress(new InetSocketAddress("127.0.0.1", server.getSocketAddress().getPort()));
				}
				return bean;
			}
		}));
		context.refresh();
		// 8888 is the port at which the test expects the example's socket server, kept by the
		// post-processor.
		try (Socket socket = new Socket("127.0.0.1", 8888)) {
			socket.setSoTimeout(5000);
			send(socket, 1001, HI);
			assertTrue(readReply(socket).startsWith("1001.{\"code\":0,\"text\":\"hi\""));
		} finally {
			context.close();
		}
		// After close, the connection must be refused; if it connects, the server is still
		// listening and the test fails.
		try (Socket socket = new Socket("127.0.0.1", 8888)) {
			fail("the socket server still listens");
		} catch (ConnectException expected) {
		}
	}
}
