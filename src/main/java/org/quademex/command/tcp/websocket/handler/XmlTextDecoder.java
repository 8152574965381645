/*
 * Parses an incoming text payload as XML with the supplied XStream, so the class of the resulting
 * object follows the XML content and that XStream's mappings.
 */
package org.quademex.command.tcp.websocket.handler;

import com.thoughtworks.xstream.XStream;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler.Sharable;

/**
 * 文本xml格式的消息解码器，用于将web客户端发过来的消息反序列化为业务模型的对象
 */
@Sharable
public class XmlTextDecoder extends TextMessageDecoder {

	private XStream xstream;
	
	public XmlTextDecoder(XStream xstream) {
		this.xstream = xstream;
	}
	
	@Override
	protected Object decode(String data, Class type, Channel channel) {
		String xml = data;
		logger.trace("receive xml data from {}, xml: {}", 
				channel.getRemoteAddress(), xml);
		return xstream.fromXML(xml);
	}
	
}
