package org.quademex.command.tcp.io.handler;

import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;

/**
 * Prepend the 4 bytes header (the data length) that {@link HeaderFrameDecoder} removes.
 */
public class HeaderFrameEncoder extends LengthFieldPrepender {

	public HeaderFrameEncoder() {
		// The 4-byte length counts only the data after it, so 14 data bytes get the header 00 00
		// 00 0E.
		super(4);
	}
}
