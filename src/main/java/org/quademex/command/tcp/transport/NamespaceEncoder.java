/*
 * Encodes a Transport as the text namespace.method.data from its config and String payload, the
 * form NamespaceDecoder parses.
 */
package org.quademex.command.tcp.transport;

import org.quademex.command.CommandConfig;
import org.quademex.command.tcp.Transport;
import org.jboss.netty.buffer.ChannelBuffer;

public class NamespaceEncoder extends Helper implements TransportEncoder {
	@Override
	public ChannelBuffer encodeBuffer(Transport transport) {
		throw new RuntimeException("Code is not implemented");
	}

	@Override
	public String encodeText(Transport transport) {
		String data = (String) transport.getPayload();
		CommandConfig cfg = transport.getCfg();
		return build(cfg, data);
	}
	
	private String build(CommandConfig cfg, String data) {
		// Needs a non-null config, unlike CommandEncoder, which falls back to the transport's
		// command; the 56 only sizes the builder, which grows as needed.
		String namespace = cfg.getNamespace();
		String method = cfg.getCommand();
		StringBuilder sb = new StringBuilder(data.length() + 56);
		sb.append(namespace).append(TextKeyWord);
		sb.append(method).append(TextKeyWord);
		sb.append(data);
		return sb.toString();
	}
}
