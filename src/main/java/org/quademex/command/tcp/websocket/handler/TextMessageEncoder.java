/*
 * Base for outbound handlers that swap a Transport's payload object for its text form and return
 * the same Transport, passing every other message on unchanged. Subclasses supply the text format
 * through the abstract encode.
 */
package org.quademex.command.tcp.websocket.handler;

import org.quademex.command.tcp.Transport;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 为文本消息编码的Encoder做了一部分公共工作的抽象类
 */
public abstract class TextMessageEncoder extends OneToOneEncoder {
	
	protected final Logger logger = LoggerFactory.getLogger(TextMessageEncoder.class);	
	
	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg)
			throws Exception {
		if (!(msg instanceof Transport)) {
			return msg;
		}
		
		try {
			Transport transport = (Transport)msg;
			Object message = transport.getPayload();
			
			String data = encode(message, channel);		
			transport.setPayload(data);
			
			return transport;
		} catch (Exception e) {
			logger.error("Cannot serialize object", e);
			// Unlike the decoder, this rethrows the original exception after logging, without
			// wrapping it.
			throw e;
		}
	}
	
	/**
	 * 子类需要实现该方法完成对特定格式的文本消息编码
	 */
	protected abstract String encode(Object response, Channel channel);

}
