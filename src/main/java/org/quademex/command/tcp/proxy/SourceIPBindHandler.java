/*
 * Reads the leading int of each incoming buffer as a command. If it is 110000, the rest is bound
 * to the channel as the source IP and the message is dropped. Any other buffer is rewound and
 * passed on.
 */
package org.quademex.command.tcp.proxy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler.Sharable;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.jboss.netty.util.CharsetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Sharable
public class SourceIPBindHandler extends OneToOneDecoder {

	private static final Logger logger = LoggerFactory
			.getLogger(SourceIPBindHandler.class);

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel,
			Object msg) throws Exception {
		if (!(msg instanceof ChannelBuffer)) {
			return msg;
		}

		ChannelBuffer buffer = (ChannelBuffer) msg;

		// read command
		int command = buffer.readInt();

		// 处理对应操作
		if (command == 110000) {
			// 读取剩余数据作为源IP
			extractSourceIP(channel, buffer);
			// Returning null stops OneToOneDecoder from passing anything upstream.
			return null;

		} else {
			// 其他类型的包，原样传给下一个handler处理
			buffer.resetReaderIndex();
			return msg;
		}
	}

	protected void extractSourceIP(Channel channel, ChannelBuffer buffer) {
		int index = buffer.readerIndex();
		int length = buffer.readableBytes();
		String ip = buffer.toString(index, length, CharsetUtil.UTF_8);
		ProxyIPLocal.bind(channel, ip);

		logger.info("extract source IP: {}", ip);
	}
}
