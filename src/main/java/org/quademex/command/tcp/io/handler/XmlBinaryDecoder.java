/*
 * Decodes each received byte array as UTF-8 XML and turns it back into an object with the injected
 * XStream instance.
 */
package org.quademex.command.tcp.io.handler;

import com.google.common.base.Charsets;
import com.thoughtworks.xstream.XStream;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler.Sharable;

/**
 * 自定义执行命令的解码器(收到的消息是byte[]类型)
 * <p>
 * 收到命令，将xml转换为request类型
 * 
 */
@Sharable
public class XmlBinaryDecoder extends BinaryMessageDecoder {

	private XStream xstream;

	public XmlBinaryDecoder(XStream xstream) {
		this.xstream = xstream;
	}

	@Override
	protected Object decode(byte[] data, Class type, Channel channel) {
		// The charset must match the UTF-8 used by XmlBinaryEncoder, or non-ASCII text will be
		// garbled.
		String xml = new String(data, Charsets.UTF_8);
		logger.trace("receive xml data from {}, xml: {}",
				channel.getRemoteAddress(), xml);
		return xstream.fromXML(xml);
	}
}
