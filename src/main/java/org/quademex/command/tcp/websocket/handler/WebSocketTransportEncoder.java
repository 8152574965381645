/*
 * Turns each outbound Transport into a WebSocket text frame using the command or namespace text
 * layout picked at construction, and passes other messages through unchanged. Unlike the decoder,
 * it does not swallow an encoding failure.
 */
package org.quademex.command.tcp.websocket.handler;

import org.quademex.command.tcp.Transport;
import org.quademex.command.tcp.transport.CommandEncoder;
import org.quademex.command.tcp.transport.NamespaceEncoder;
import org.quademex.command.tcp.transport.TransportEncoder;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler.Sharable;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 这个ChannelHandler的主要作用是将Transport对象编码成文本，并封装成webSocket的文本帧发给web客户端。
 * 根据构造参数选择command风格或namespace风格的编码器。
 */
@Sharable
public class WebSocketTransportEncoder extends OneToOneEncoder {
	
	private static final Logger logger = LoggerFactory.getLogger(WebSocketTransportEncoder.class);

	private TransportEncoder transportEncoder;
	
	public WebSocketTransportEncoder(boolean commandStyle) {
		// true selects CommandEncoder and false NamespaceEncoder; the field is not reassigned
		// later, so a shared instance keeps one layout for every channel.
		transportEncoder = commandStyle ? new CommandEncoder() : new NamespaceEncoder();
	}
	
	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg)
			throws Exception {
		if (!(msg instanceof Transport)) {
			return msg;
		}
		
		Transport t = (Transport)msg;
		logger.trace("send to client {}, transport data: {} ", channel.getRemoteAddress(), t);
		
		String text = null;
		try {
			text = transportEncoder.encodeText(t);
		} catch (Exception ex) {
			logger.error("encode websocket message failed", ex);
			// Rethrown after logging so the failure reaches Netty's write handling instead of
			// producing a frame.
			throw ex;
		}
		
		// 仅在开启trace级别时打印
		if (logger.isTraceEnabled()) {
			logger.trace("transport data: {}", text);
		}
		
		return new TextWebSocketFrame(text);
	}
	
}
