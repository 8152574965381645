/*
 * Builds the Netty pipeline for each HTTP connection in this order: request decoding, chunk
 * aggregation, response encoding, idle detection, the parent class's execution handler, and
 * finally the SimpleServletMappingHandler. The idle handler pair and the mapping handler are
 * created once with the factory and reused by every pipeline. The codec handlers are new for each
 * channel because they keep state per connection.
 */
package org.quademex.command.tcp.http;

import java.util.concurrent.TimeUnit;

import org.quademex.command.tcp.io.handler.IdleTimeoutHandler;
import org.quademex.command.tcp.support.ThreadSupportChannelPipelineFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.HashedWheelTimer;

/**定义http服务连接工厂
 */
public class HttpServerPipelineFactory extends ThreadSupportChannelPipelineFactory {
	
	private final SimpleServletMappingHandler servletMappingHandler;
	
	private final IdleStateHandler idleStateHandler;
	
	private final IdleTimeoutHandler timeoutHandler;
	
	private static final int DefaultIdleTime = 15;
	

	/**构造
	 */
	public HttpServerPipelineFactory(SimpleServletMappingHandler servletMappingHandler) {
		this(servletMappingHandler, DefaultIdleTime);
	}

	/**构造
	 * @param idleTimeout 空闲超时(分钟)
	 */
	public HttpServerPipelineFactory(SimpleServletMappingHandler servletMappingHandler, int idleTimeout) {
		// A zero or negative timeout falls back to 15 minutes; passing -1 gives 15-minute reader,
		// writer and all-idle limits.
		int idle = idleTimeout > 0 ? idleTimeout : DefaultIdleTime;
		HashedWheelTimer timer = new HashedWheelTimer();
		this.idleStateHandler =  new IdleStateHandler(timer, 
				idle,
				idle, 
				idle,
				TimeUnit.MINUTES);
		this.timeoutHandler = new IdleTimeoutHandler();
		this.servletMappingHandler  = servletMappingHandler;
		this.log.info("http channel idle time: {} minutes", idle);
	}



	/**
	 * @see org.jboss.netty.channel.ChannelPipelineFactory#getPipeline()
	 */
	public ChannelPipeline getPipeline() throws Exception {
		// Create a default pipeline implementation.
		ChannelPipeline pipeline = Channels.pipeline();

		pipeline.addLast("decoder", new HttpRequestDecoder());
		// Merges a chunked body into one HttpRequest of at most 1048576 bytes (1 MiB). The mapping
		// handler needs this because it does not handle chunks.
		pipeline.addLast("aggregator", new HttpChunkAggregator(1048576));
		// The encoder sits downstream of the mapping handler, so the HttpResponse that the mapping
		// handler writes is turned into bytes here.
		pipeline.addLast("encoder", new HttpResponseEncoder());
		//心跳
		pipeline.addLast("idleStateHandler", this.idleStateHandler);
		pipeline.addLast("timeoutHandler", this.timeoutHandler);
		//线程池
		pipeline.addLast("executionHandler", this.getExecutionChannelHandler());
		//处理器
		pipeline.addLast("mappingHandler", this.servletMappingHandler);
		return pipeline;
	}


	
	/**
	 * @return the servletMappingHandler
	 */
	public SimpleServletMappingHandler getServletMappingHandler() {
		return servletMappingHandler;
	}

}
