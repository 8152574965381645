/*
 * Serializes an outgoing payload object to XML with the supplied XStream, giving the text that the
 * base encoder stores back into the Transport.
 */
package org.quademex.command.tcp.websocket.handler;

import com.thoughtworks.xstream.XStream;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler.Sharable;

/**
 * 文本xml格式的消息编码器，用于将业务模型的对象序列化后发给web客户端
 */
@Sharable
public class XmlTextEncoder extends TextMessageEncoder {
	
	private XStream xstream;

	public XmlTextEncoder(XStream xstream) {
		this.xstream = xstream;
	}
	
	@Override
	protected String encode(Object response, Channel channel) {
		String xml = xstream.toXML(response);
		logger.trace("send xml data to client {}, xml: {}", 
				channel.getRemoteAddress(), xml);
		return xml;
	}
	
}
