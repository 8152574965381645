/*
 * Builds the Netty pipeline for each socket connection. Inbound bytes are split into
 * length-prefixed frames and watched for idleness, then pass through the execution handler from
 * the base class and, when proxy detection is on, the source IP handler. They are then decoded
 * into a Transport, its JSON payload is decoded, and the command handler dispatches it. Replies
 * travel back down through the JSON, transport and header encoders. Apart from the two header
 * codecs, every handler is created once in the constructor and shared by all connections.
 */
package org.quademex.command.tcp.io;

import java.util.concurrent.TimeUnit;

import org.quademex.command.tcp.ChannelProtocols;
import org.quademex.command.tcp.io.handler.CommandExecutionHandler;
import org.quademex.command.tcp.io.handler.HeaderFrameDecoder;
import org.quademex.command.tcp.io.handler.HeaderFrameEncoder;
import org.quademex.command.tcp.io.handler.IdleTimeoutHandler;
import org.quademex.command.tcp.io.handler.JsonBinaryDecoder;
import org.quademex.command.tcp.io.handler.JsonBinaryEncoder;
import org.quademex.command.tcp.io.handler.SocketTransportDecoder;
import org.quademex.command.tcp.io.handler.SocketTransportEncoder;
import org.quademex.command.tcp.proxy.SourceIPBindHandler;
import org.quademex.command.tcp.support.ThreadSupportChannelPipelineFactory;
import org.quademex.json.JsonEngine;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.HashedWheelTimer;

public class SocketServerPipelineFactory extends ThreadSupportChannelPipelineFactory {
	private final SocketTransportDecoder transportDecoder;
	private final SocketTransportEncoder transportEncoder;
	private final JsonBinaryDecoder jsonDecoder;
	private final JsonBinaryEncoder jsonEncoder;
	private final IdleStateHandler idleStateHandler;
	private final IdleTimeoutHandler timeoutHandler;
	private final SourceIPBindHandler sourceIPBindHandler;
	private final CommandExecutionHandler serverHandler;
	/**
	 * Idle timeout in minutes, used when the given idle time is zero or negative.
	 */
	private static final int DefaultIdleTime = 15;
	private boolean detectTcpProxy = false;

	/**
	 * The flag only changes pipelines built afterwards, but the proxy setting on the shared
	 * command handler takes effect for existing connections too.
	 */
	public void setDetectTcpProxy(boolean detectTcpProxy) {
		this.detectTcpProxy = detectTcpProxy;
		if (this.serverHandler != null) {
			this.serverHandler.setProxy(detectTcpProxy);
		}
	}

	public SocketServerPipelineFactory(JsonEngine jsonEngine) {
		this(jsonEngine, DefaultIdleTime);
	}

	public SocketServerPipelineFactory(JsonEngine jsonEngine, int idleTime) {
		this(jsonEngine, new CommandExecutionHandler(ChannelProtocols.Socket), idleTime);
	}

	public SocketServerPipelineFactory(JsonEngine jsonEngine, CommandExecutionHandler executionHandler, int idleTime) {
		// For example, an idleTime of 0 or -5 becomes 15 minutes; the same value is used for
		// reader, writer and all-idle detection.
		int idle = idleTime > 0 ? idleTime : DefaultIdleTime;
		HashedWheelTimer timer = new HashedWheelTimer();

		this.transportDecoder = new SocketTransportDecoder();
		this.transportEncoder = new SocketTransportEncoder();
		this.jsonDecoder = new JsonBinaryDecoder(jsonEngine);
		this.jsonEncoder = new JsonBinaryEncoder(jsonEngine);
		this.idleStateHandler = new IdleStateHandler(timer, idle, idle, idle, TimeUnit.MINUTES);
		this.timeoutHandler = new IdleTimeoutHandler();
		this.sourceIPBindHandler = new SourceIPBindHandler();
		this.serverHandler = executionHandler;
		log.info("socket idle time: {} minutes", idle);
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		// The header decoder is new for each pipeline because it accumulates partially received
		// bytes for one connection.
		pipeline.addLast("headerDecoder", new HeaderFrameDecoder());
		pipeline.addLast("headerEncoder", new HeaderFrameEncoder());
		pipeline.addLast("idleStateHandler", this.idleStateHandler);
		pipeline.addLast("timeoutHandler", this.timeoutHandler);
		pipeline.addLast("executionHandler", this.getExecutionChannelHandler());
		if (this.detectTcpProxy) {
			pipeline.addLast("sourceIPHandler", this.sourceIPBindHandler);
		}
		pipeline.addLast("transportDecoder", this.transportDecoder);
		pipeline.addLast("transportEncoder", this.transportEncoder);
		pipeline.addLast("jsonDecoder", this.jsonDecoder);
		pipeline.addLast("jsonEncoder", this.jsonEncoder);
		pipeline.addLast("serverHandler", this.serverHandler);
		return pipeline;
	}

}
