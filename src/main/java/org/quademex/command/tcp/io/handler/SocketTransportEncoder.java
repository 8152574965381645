/*
 * Turns each outbound Transport into a wire buffer using a CommandEncoder and passes any other
 * message through untouched. The hex dump of the encoded bytes is built only when trace logging is
 * enabled.
 */
package org.quademex.command.tcp.io.handler;

import org.quademex.command.tcp.Transport;
import org.quademex.command.tcp.transport.CommandEncoder;
import org.quademex.command.tcp.transport.TransportEncoder;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler.Sharable;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送传输数据到客户端
 * 
 * @see OneToOneEncoder
 */
@Sharable
public class SocketTransportEncoder extends OneToOneEncoder {

	private static final Logger logger = LoggerFactory
			.getLogger(SocketTransportEncoder.class);

	/**
	 * One encoder instance serves every channel, because the class is marked sharable.
	 */
	private TransportEncoder encoder = new CommandEncoder();

	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel,
			Object msg) throws Exception {
		// Buffers or other already-encoded objects go down the pipeline as they are.
		if (!(msg instanceof Transport)) {
			return msg;
		}

		Transport t = (Transport) msg;
		logger.trace("send to client {}, transport data: {} ",
				channel.getRemoteAddress(), t);

		ChannelBuffer buffer = encoder.encodeBuffer(t);

		// The guard skips the cost of building the hex string when trace is off.
		if (logger.isTraceEnabled()) {
			logger.trace("transport data: {}",
					ChannelBuffers.hexDump(buffer));
		}
		return buffer;
	}
}
