/*
 * Contract for turning a Transport into outbound text or a binary buffer.
 */
package org.quademex.command.tcp.transport;

import org.quademex.command.tcp.Transport;
import org.jboss.netty.buffer.ChannelBuffer;

public interface TransportEncoder {

	public String encodeText(Transport transport);
	
	public ChannelBuffer encodeBuffer(Transport transport);
}
