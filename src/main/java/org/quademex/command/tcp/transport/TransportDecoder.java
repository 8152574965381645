/*
 * Contract for turning a binary buffer or a text message from a channel into a Transport.
 */
package org.quademex.command.tcp.transport;

import org.quademex.command.tcp.Transport;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;

public interface TransportDecoder {

	public Transport decode(ChannelBuffer buffer, Channel channel);
	
	public Transport decode(String text, Channel channel);
}
