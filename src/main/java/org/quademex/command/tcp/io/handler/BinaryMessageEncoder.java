/*
 * Mirror of the decoder for outgoing replies: the Transport's payload object is replaced by the
 * bytes a subclass produces, and failures are logged before being rethrown.
 */
package org.quademex.command.tcp.io.handler;

import org.quademex.command.tcp.Transport;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BinaryMessageEncoder extends OneToOneEncoder {
	protected final Logger logger = LoggerFactory.getLogger(BinaryMessageEncoder.class);

	protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		// Non-Transport messages are passed down unchanged.
		if (!(msg instanceof Transport))
			return msg;

		try {
			Transport transport = (Transport) msg;
			Object message = transport.getPayload();
			byte[] data = this.encode(message, channel);
			transport.setPayload(data);
			return transport;
		} catch (Exception e) {
			this.logger.error("Cannot serialize object", e);
			throw e;
		}
	}

	protected abstract byte[] encode(Object message, Channel channel);
}
