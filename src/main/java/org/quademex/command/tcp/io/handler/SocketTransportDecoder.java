/*
 * Turns each length-stripped frame into a Transport using CommandDecoder; other messages pass
 * through untouched.
 */
package org.quademex.command.tcp.io.handler;

import org.quademex.command.tcp.Transport;
import org.quademex.command.tcp.transport.CommandDecoder;
import org.quademex.command.tcp.transport.TransportDecoder;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler.Sharable;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Sharable
public class SocketTransportDecoder extends OneToOneDecoder {
	private static final Logger logger = LoggerFactory.getLogger(SocketTransportDecoder.class);
	/**
	 * A single decoder instance serves every channel, since this handler is shared across
	 * pipelines.
	 */
	private TransportDecoder decoder = new CommandDecoder();

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		if (!(msg instanceof ChannelBuffer))
			return msg;

		ChannelBuffer buffer = (ChannelBuffer) msg;
		Transport transport = this.decoder.decode(buffer, channel);
		// A frame the decoder cannot parse is logged as hex and dropped: returning null stops it
		// here without closing the connection.
		if (transport == null) {
			logger.error("invalid data {} from client {}", ChannelBuffers.hexDump(buffer), channel.getRemoteAddress());
			return null;
		}

		logger.trace("receive from client {}, transport data: {}", channel.getRemoteAddress(), transport);
		return transport;
	}

}
