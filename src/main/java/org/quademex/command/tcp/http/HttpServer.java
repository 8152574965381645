/*
 * Runs the HTTP socket server on ServerSupport with a pipeline factory supplied by the caller, and
 * binds by default to port 80. start and shutdown wrap the inherited startInternal and
 * stopInternal with log lines; the thread group is named http until afterPropertiesSet renames it.
 */
package org.quademex.command.tcp.http;

import java.net.InetSocketAddress;

import org.quademex.command.tcp.support.ServerSupport;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.springframework.beans.factory.InitializingBean;

/**定义http服务
 */
public class HttpServer extends ServerSupport implements InitializingBean {

	
	
	/**
	 * @param pipelineFactory
	 */
	public HttpServer(ChannelPipelineFactory pipelineFactory) {
		super(pipelineFactory);
		this.threadGroup = "http";
	}



	@Override
	public void start() {
		this.logger.info("start http server.");
		this.startInternal();
		this.logger.info("start http server success. port: {}", this.socketAddress);
	}

	@Override
	public void shutdown() {
		this.stopInternal();
		this.logger.info("http server stopped");
	}


	/* (non-Javadoc)
	 * @see org.quademex.command.tcp.support.ServerSupport#defaultBindAddress()
	 */
	@Override
	protected InetSocketAddress defaultBindAddress() {
		return new InetSocketAddress(80);
	}


	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	public void afterPropertiesSet() throws Exception {
		// Spring calls this once properties are set, so the group name follows the configured
		// port; port 8080 gives http:8080.
		InetSocketAddress bind = this.getSocketAddress();
		int port = bind.getPort();
		this.threadGroup = new StringBuilder("http").append(":").append(port).toString();
	}
	

}
