/*
 * Socket flavour of ServerSupport: it starts and stops the inherited server with log lines around
 * each step, defaults the bind address to port 8888, and names its thread group after the bound
 * port once Spring has set its properties.
 */
package org.quademex.command.tcp.io;

import java.net.InetSocketAddress;

import org.quademex.command.tcp.support.ServerSupport;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.springframework.beans.factory.InitializingBean;

public class SocketServer extends ServerSupport implements InitializingBean {

	public SocketServer(ChannelPipelineFactory pipelineFactory) {
		super(pipelineFactory);
		// Overwritten by afterPropertiesSet with a name that includes the port.
		this.threadGroup = "socket";
		this.orderedRequest = true;
	}

	@Override
	public void start() {
		logger.info("start socket server.");
		this.startInternal();
		logger.info("start socket server success. port: {}", this.socketAddress);
	}

	@Override
	public void shutdown() {
		this.stopInternal();
		logger.info("socket server stopped.");
	}

	@Override
	protected InetSocketAddress defaultBindAddress() {
		return new InetSocketAddress(8888);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// For example, a server bound to port 9000 gets the thread group name socket:9000.
		InetSocketAddress bind = this.getSocketAddress();
		int port = bind.getPort();
		this.threadGroup = new StringBuilder("socket:").append(port).toString();
	}

}
