/*
 * Turns each inbound WebSocket text frame into a Transport using one of two text layouts, picked
 * at construction, and passes every other message on as is. A frame is logged and dropped, rather
 * than failing the pipeline, when its text cannot be parsed, whether the parser throws or returns
 * null.
 */
package org.quademex.command.tcp.websocket.handler;

import org.quademex.command.tcp.Transport;
import org.quademex.command.tcp.transport.CommandDecoder;
import org.quademex.command.tcp.transport.NamespaceDecoder;
import org.quademex.command.tcp.transport.TransportDecoder;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler.Sharable;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 此ChannelHandler的主要作用是将webSocket文本帧中的文本数据解析成Transport对象。
 * 根据构造参数选择command风格或namespace风格的解码器。
 */
@Sharable
public class WebSocketTransportDecoder extends OneToOneDecoder {
	
	private static final Logger logger = LoggerFactory.getLogger(WebSocketTransportDecoder.class);
	
	private TransportDecoder transportDecoder;
	
	public WebSocketTransportDecoder(boolean commandStyle) {
		// The layout is chosen once here: true selects the command layout and false the namespace
		// layout, and it stays fixed for the handler's life.
		transportDecoder = commandStyle ? new CommandDecoder() : new NamespaceDecoder();
	}
	
	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		if (!(msg instanceof TextWebSocketFrame)) {
			return msg;
		}
		
		TextWebSocketFrame frame = (TextWebSocketFrame)msg;
		String text = frame.getText();
		logger.trace("receive from client {}, text: {}", channel.getRemoteAddress(), text);
		
		// 按约定的格式将文本解析为Transport，
		// 不符合约定的就返回null
		Transport transport = null;
		try {
			transport = transportDecoder.decode(text, channel);
		} catch (Exception ex) {
			logger.error("decode websocket message failed", ex);
			// A null result from a Netty 3 OneToOneDecoder sends nothing upstream, so the bad
			// frame is discarded without raising an exception.
			return null;
		}
				
		if (transport == null)	{
			logger.error("invalid text {} from client {}", text, channel.getRemoteAddress());
			return null;
		}
		
		logger.trace("receive from client {}, transport data: {}", channel.getRemoteAddress(), transport);
		
		return transport;
	}
	
}
