/*
 * Base pipeline factory that holds the ExecutionHandler created by ServerSupport.startInternal.
 * Subclasses building pipelines can fetch it and place it between the handlers that run on I/O
 * threads and those that should run on the worker pool.
 */
package org.quademex.command.tcp.support;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 线程模型封装
 * <p/>
 * 对于ChannelHandler的职责分明，可以采用ThreadSupportChannelPipelineFactory来处理响应的线程模型的加载
 * <p/>
 * @class org.quademex.command.tcp.support.ThreadSupportChannelPipelineFactory
 * 
 */
public abstract class ThreadSupportChannelPipelineFactory implements ChannelPipelineFactory {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	private ChannelHandler executionChannelHandler;

	/**
	 * Null until a server has started with this factory.
	 */
	public ChannelHandler getExecutionChannelHandler() {
		return executionChannelHandler;
	}

	public void setExecutionChannelHandler(ChannelHandler executionChannelHandler) {
		this.executionChannelHandler = executionChannelHandler;
	}

}
