/*
 * Decodes a frame's bytes as UTF-8 JSON text and has the JsonEngine bind it to the command's
 * request class.
 */
package org.quademex.command.tcp.io.handler;

import com.google.common.base.Charsets;

import org.quademex.json.JsonEngine;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler.Sharable;

@Sharable
public class JsonBinaryDecoder extends BinaryMessageDecoder {
	private JsonEngine jsonEngine;

	public JsonBinaryDecoder(JsonEngine jsonEngine) {
		this.jsonEngine = jsonEngine;
	}

	@Override
	protected Object decode(byte[] data, Class<?> requestType, Channel channel) {
		// The text is built before tracing so the same string is both logged and parsed.
		String json = new String(data, Charsets.UTF_8);
		logger.trace("receive json data from {}, json: {}", channel.getRemoteAddress(), json);
		return this.jsonEngine.readObject(json, requestType);
	}
}
