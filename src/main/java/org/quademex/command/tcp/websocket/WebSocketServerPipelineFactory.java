/*
 * Builds each connection's Netty pipeline for the WebSocket server. HTTP requests are decoded and
 * aggregated, the handshake at the configured path upgrades the connection, and frames then pass
 * idle detection, transport decoding and JSON decoding before reaching the command execution
 * handler. Replies go back through the encoders in reverse. The handlers that keep no
 * per-connection state are created once in the constructor and shared by every pipeline.
 */
package org.quademex.command.tcp.websocket;

import java.util.concurrent.TimeUnit;

import org.quademex.command.tcp.ChannelProtocols;
import org.quademex.command.tcp.io.handler.CommandExecutionHandler;
import org.quademex.command.tcp.io.handler.IdleTimeoutHandler;
import org.quademex.command.tcp.proxy.HttpSourceIPBindHandler;
import org.quademex.command.tcp.support.ThreadSupportChannelPipelineFactory;
import org.quademex.command.tcp.websocket.handler.JsonTextDecoder;
import org.quademex.command.tcp.websocket.handler.JsonTextEncoder;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import org.quademex.command.tcp.websocket.handler.WebSocketTransportDecoder;
import org.quademex.command.tcp.websocket.handler.WebSocketTransportEncoder;
import org.quademex.json.JsonEngine;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.HashedWheelTimer;

public class WebSocketServerPipelineFactory extends ThreadSupportChannelPipelineFactory {
	
	//默认的websocket路径
	private static final String DefaultPath = "/socket.io";
	/**
	 * Used with TimeUnit.MINUTES, and also the fallback when idleMinutes is zero or negative.
	 */
	private static final int DefaultIdleTime = 120;//WEBSOCKET默认超时120分钟
	
	/**
	 * These handler instances are added to every pipeline this factory makes, so each one serves
	 * all connections at once.
	 */
	private final IdleStateHandler idleStateHandler;
	private final IdleTimeoutHandler timeoutHandler;
	private final HttpSourceIPBindHandler sourceIPBindHandler;
	private final WebSocketTransportDecoder transportDecoder;
	private final WebSocketTransportEncoder transportEncoder;
	private final JsonTextDecoder jsonDecoder;
	private final JsonTextEncoder jsonEncoder;
	private final CommandExecutionHandler executionHandler;
	
	private String websocketPath = DefaultPath;
	private boolean detectTcpProxy = false;
	/**
	 * Only pipelines built after the call see the new flag; the same value is also passed to the
	 * execution handler.
	 */
	public void setDetectTcpProxy(boolean detectTcpProxy) {
		this.detectTcpProxy = detectTcpProxy;
		if(executionHandler != null)
			executionHandler.setProxy(detectTcpProxy);
	}
	/**
	 * 
	 * 功        能：使用默认路径、默认IdleTime时间的WebSocketServer
	 * 参        数：@param jsonEngine Json 引擎
	 */
	public WebSocketServerPipelineFactory(JsonEngine jsonEngine) {
		this(false, jsonEngine, DefaultPath);
	}
	public WebSocketServerPipelineFactory(boolean commandStyle, JsonEngine jsonEngine) {
		this(commandStyle, jsonEngine, DefaultPath);
	}
	public WebSocketServerPipelineFactory(JsonEngine jsonEngine, String websocketPath) {
		this(false, jsonEngine, websocketPath, DefaultIdleTime);
	}
	public WebSocketServerPipelineFactory(boolean commandStyle, JsonEngine jsonEngine, String websocketPath) {
		this(commandStyle, jsonEngine, websocketPath, DefaultIdleTime);
	}
	/**
	 * Every constructor that takes a path ends here, which creates an execution handler for the
	 * WebSocket protocol and then records the path.
	 */
	public WebSocketServerPipelineFactory(boolean commandStyle, JsonEngine jsonEngine, String websocketPath, int idleMinutes) {
		this(commandStyle, jsonEngine, new CommandExecutionHandler(ChannelProtocols.WebSocket), idleMinutes);
		this.websocketPath = websocketPath;
		log.info("websocket path: {}", websocketPath);
	}
	
	/**
	 * Called directly, this leaves websocketPath at DefaultPath. With idleMinutes 0 the limit is
	 * 120, and with 30 it is 30; the same value serves as the reader, writer and all-idle limit.
	 */
	public WebSocketServerPipelineFactory(boolean commandStyle, JsonEngine jsonEngine, CommandExecutionHandler executionHandler, int idleMinutes) {
		int idleMinutesActual = idleMinutes > 0 ? idleMinutes : DefaultIdleTime;
		// One timer per factory drives the idle checks of all its connections.
		HashedWheelTimer timer = new HashedWheelTimer();
		
		this.transportDecoder = new WebSocketTransportDecoder(commandStyle);
		this.transportEncoder = new WebSocketTransportEncoder(commandStyle);
		this.jsonDecoder = new JsonTextDecoder(jsonEngine);
		this.jsonEncoder = new JsonTextEncoder(jsonEngine);
		//设置出现non-user事件地时候，连接的超时时间
		this.idleStateHandler = new IdleStateHandler(timer, idleMinutesActual, idleMinutesActual, idleMinutesActual, TimeUnit.MINUTES);
		this.timeoutHandler = new IdleTimeoutHandler();
		this.sourceIPBindHandler = new HttpSourceIPBindHandler();
		//执行socket连接的事件
		this.executionHandler = executionHandler;
		
		log.info("web socket idle time: {} minutes", idleMinutesActual);
	}
	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		// HTTP codecs keep per-request parsing state, so each connection gets new ones. The
		// aggregator merges chunked requests into one message of at most 65536 content bytes.
		pipeline.addLast("decoder", new HttpRequestDecoder());
		pipeline.addLast("aggregator", new HttpChunkAggregator(65536));
		pipeline.addLast("encoder", new HttpResponseEncoder());
		if(detectTcpProxy)
			pipeline.addLast("sourceIPHandler", sourceIPBindHandler);
		// Handles the handshake only at websocketPath, accepts any subprotocol and allows
		// extensions.
		pipeline.addLast("websocketProtocol", new WebSocketServerProtocolHandler(websocketPath, "*", true));
		pipeline.addLast("idleStateHandler", idleStateHandler);
		pipeline.addLast("timeoutHandler", timeoutHandler);
		pipeline.addLast("executionHandler", getExecutionChannelHandler());
		// Inbound frames pass transportDecoder and then jsonDecoder, and outbound messages pass
		// jsonEncoder and then transportEncoder, so reordering these four breaks the layering.
		pipeline.addLast("transportDecoder", transportDecoder);
		pipeline.addLast("transportEncoder", transportEncoder);
		pipeline.addLast("jsonDecoder", jsonDecoder);
		pipeline.addLast("jsonEncoder", jsonEncoder);
		pipeline.addLast("serverHandler", executionHandler);
		return pipeline;
	}

}
