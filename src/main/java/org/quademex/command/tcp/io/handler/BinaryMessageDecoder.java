/*
 * Template for decoders that turn a Transport's raw byte payload into a request object; subclasses
 * supply the byte-to-object step and are given the request class from the Transport's command
 * config.
 */
package org.quademex.command.tcp.io.handler;

import com.google.common.base.Charsets;

import org.quademex.command.tcp.Transport;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BinaryMessageDecoder extends OneToOneDecoder {
	protected final Logger logger = LoggerFactory.getLogger(BinaryMessageDecoder.class);

	protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		// Anything that is not a Transport passes through unchanged.
		if (!(msg instanceof Transport))
			return msg;

		Transport transport = (Transport) msg;
		byte[] data = (byte[]) transport.getPayload();
		try {
			Class<?> requestType = transport.getCfg().getRequestClass();
			Object request = this.decode(data, requestType, channel);
			// The same Transport is reused, with its payload swapped from bytes to the decoded
			// request.
			transport.setPayload(request);
			return transport;
		} catch (Exception e) {
			this.logger.error("Can not de-serialize the message, data: {}", new String(data, Charsets.UTF_8));
			// throw out exception to close client request
			throw new RuntimeException("Can not de-serialize the message.", e);
		}
	}

	protected abstract Object decode(byte[] data, Class<?> requestType, Channel channel);
}
