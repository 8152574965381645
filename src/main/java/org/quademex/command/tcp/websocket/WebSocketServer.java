/*
 * Runs a WebSocket server on top of ServerSupport and passes start and stop to its internal
 * methods, logging around them. Port 8080 is supplied as the default bind address.
 */
package org.quademex.command.tcp.websocket;

import java.net.InetSocketAddress;

import org.quademex.command.tcp.support.ServerSupport;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.springframework.beans.factory.InitializingBean;

public class WebSocketServer extends ServerSupport implements InitializingBean {

	public WebSocketServer(ChannelPipelineFactory pipelineFactory) {
		super(pipelineFactory);
		this.threadGroup = "websocket";
	}

	@Override
	public void start() {
		logger.info("start websocket server.");
		startInternal();
		logger.info("start websocket server success. port: {}", socketAddress);
	}

	@Override
	public void shutdown() {
		stopInternal();
		logger.info("websocket server stopped");
	}
	@Override
	protected InetSocketAddress defaultBindAddress() {
		return new InetSocketAddress(8080);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		InetSocketAddress bind = getSocketAddress();
		int port = bind.getPort();
		// Spring calls this after properties are set, so the thread group name picks up the final
		// port: port 9000 gives "websocket:9000".
		threadGroup = new StringBuilder("websocket:").append(port).toString();
	}

}
