/*
 * Builds the Netty pipeline for each flash connection: idle detection, a flash decoder, the parent
 * class's execution handler, and the flash handler. The idle handlers are created once per factory
 * and shared by every pipeline it makes, while a new decoder and a new handler are created for
 * each channel.
 */
package org.quademex.command.tcp.flash;

import java.util.concurrent.TimeUnit;

import org.quademex.command.tcp.io.handler.IdleTimeoutHandler;
import org.quademex.command.tcp.support.ThreadSupportChannelPipelineFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.HashedWheelTimer;

/**定义flash 安全验证服务连接管道转换工厂.<br>
 */
public class ServerPipelineFactory extends ThreadSupportChannelPipelineFactory {
	
	private final IdleStateHandler idleStateHandler;
	
	private final IdleTimeoutHandler timeoutHandler;
	
	private static final int DefaultIdleTime = 5;
	
	/**构造
	 */
	public ServerPipelineFactory() {
		this(DefaultIdleTime);
	}
	
	/**构造
	 * @param idleTimeout 空闲超时(分钟)
	 */
	public ServerPipelineFactory(int idleTimeout) {
		// A zero or negative timeout falls back to 5 minutes, so ServerPipelineFactory(0) behaves
		// like the no-argument constructor.
		int idle = idleTimeout > 0 ? idleTimeout : DefaultIdleTime;
		HashedWheelTimer timer = new HashedWheelTimer();
		// The reader, writer and all-idle limits all use the same number of minutes.
		this.idleStateHandler = new IdleStateHandler(timer, 
				idle,
				idle, 
				idle,
				TimeUnit.MINUTES);
		this.timeoutHandler = new IdleTimeoutHandler();
		this.log.info("flash security channel idle time: {} minutes", idle);
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		//心跳
		pipeline.addLast("idleStateHandler", this.idleStateHandler);
		pipeline.addLast("timeoutHandler", this.timeoutHandler);
		//入站编解码
		pipeline.addLast("decoder", new FlashSecurityDecoder());
		//线程池
		pipeline.addLast("executionHandler", this.getExecutionChannelHandler());
		//处理器
		pipeline.addLast("handler", new FlashSecurityHandler());
		return pipeline;
	}

}
