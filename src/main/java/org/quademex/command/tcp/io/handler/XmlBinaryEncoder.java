/*
 * Serializes each response object to XML with the injected XStream instance and returns the UTF-8
 * bytes for the binary encoder to send.
 */
package org.quademex.command.tcp.io.handler;

import com.thoughtworks.xstream.XStream;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler.Sharable;
import org.jboss.netty.util.CharsetUtil;

/**
 * 执行命令的结果发回客户端的编码器(byte[]类型)
 * <p>
 * execute命令之后，response类型的对象先转换为xml在编码
 * 
 */
@Sharable
public class XmlBinaryEncoder extends BinaryMessageEncoder {

	private XStream xstream;

	public XmlBinaryEncoder(XStream xstream) {
		this.xstream = xstream;
	}

	@Override
	protected byte[] encode(Object response, Channel channel) {
		String xml = xstream.toXML(response);
		logger.trace("send xml data to client {}, xml: {}",
				channel.getRemoteAddress(), xml);
		// UTF-8 here must match the charset XmlBinaryDecoder uses to read the bytes.
		return xml.getBytes(CharsetUtil.UTF_8);
	}
}
