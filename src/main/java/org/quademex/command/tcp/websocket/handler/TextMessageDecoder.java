/*
 * Base for inbound handlers that replace a Transport's text payload with a deserialized request
 * object and pass every other message on untouched. The target class comes from the Transport's
 * configuration, and subclasses supply the format-specific parsing through the abstract decode.
 */
package org.quademex.command.tcp.websocket.handler;

import org.quademex.command.tcp.Transport;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 为文本消息解码的Decoder做了一部分公共工作的抽象类
 */
public abstract class TextMessageDecoder extends OneToOneDecoder {

	/**
	 * Created with the base class, so log lines from subclasses appear under this class's name.
	 */
	protected final Logger logger = LoggerFactory.getLogger(TextMessageDecoder.class);
	
	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg)
			throws Exception {
		if (!(msg instanceof Transport)) {
			return msg;
		}
		
		Transport transport = (Transport)msg;
		// The cast happens before the try, so a non-String payload fails without the error log and
		// wrapping below.
		String data = (String)transport.getPayload();
		try {
			Class requestType = transport.getCfg().getRequestClass();
			Object request = decode(data, requestType, channel);
						
			transport.setPayload(request);
			return transport;
		} catch (Exception e) {
			logger.error("Can not de-serialize the message, data: {} for {}", data, transport.getCfg());
			throw new RuntimeException ("Can not de-serialize the message.", e);
		}
	}
	
	/**
	 * 子类需要实现该方法完成对特定格式的文本消息解码
	 */
	protected abstract Object decode(String data, Class type, Channel channel);
	
}
