/*
 * Builds the pipeline for each proxied client connection: idle detection, an idle timeout handler,
 * the base class's execution handler, and then a new ProxyInboundHandler. The outbound channel
 * factory, the timer and the two idle handlers are created once and shared by every pipeline. The
 * proxy threads come from one cached pool, named proxy-0, proxy-1 and so on.
 */
package org.quademex.command.tcp.proxy;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.quademex.command.tcp.io.handler.IdleTimeoutHandler;
import org.quademex.command.tcp.support.ThreadSupportChannelPipelineFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.HashedWheelTimer;

public class ProxyPipelineFactory extends ThreadSupportChannelPipelineFactory {

	private ClientSocketChannelFactory cf;
	private InetSocketAddress remote;

	private final IdleStateHandler idleStateHandler;
	private final IdleTimeoutHandler timeoutHandler;

	private static final int DefaultIdleTime = 15; // default 15 minute

	public ProxyPipelineFactory(InetSocketAddress remote, int idleTime) {
		this.remote = remote;

		// build cf
		ThreadFactory threadFactory = new ThreadFactoryBuilder()
				.setNameFormat("proxy-%d").build();
		Executor executor = Executors.newCachedThreadPool(threadFactory);
		// The same executor serves as both boss and worker pool for outbound connections.
		this.cf = new NioClientSocketChannelFactory(executor, executor);

		// idle handler
		int idle = idleTime > 0 ? idleTime : DefaultIdleTime;
		HashedWheelTimer timer = new HashedWheelTimer();
		// The same value is used for the reader, writer and all-idle timeouts, in minutes.
		this.idleStateHandler = new IdleStateHandler(timer, idle, idle, idle,
				TimeUnit.MINUTES);
		this.timeoutHandler = new IdleTimeoutHandler();

		log.info("proxy idle time: {} minutes", idle);
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();

		pipeline.addLast("idleStateHandler", idleStateHandler);
		pipeline.addLast("timeoutHandler", timeoutHandler);
		pipeline.addLast("executionHandler", getExecutionChannelHandler());

		// A new instance is made per connection because the handler holds that connection's
		// outbound channel and IP-forward state.
		pipeline.addLast("proxyHandler", new ProxyInboundHandler(cf, remote));
		return pipeline;
	}

}
