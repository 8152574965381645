/*
 * Serializes a reply object to JSON with the JsonEngine and sends it as UTF-8 bytes, the same
 * charset JsonBinaryDecoder reads.
 */
package org.quademex.command.tcp.io.handler;

import org.quademex.json.JsonEngine;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler.Sharable;
import org.jboss.netty.util.CharsetUtil;

@Sharable
public class JsonBinaryEncoder extends BinaryMessageEncoder {
	private JsonEngine jsonEngine;

	public JsonBinaryEncoder(JsonEngine jsonEngine) {
		this.jsonEngine = jsonEngine;
	}

	@Override
	protected byte[] encode(Object message, Channel channel) {
		String json = this.jsonEngine.writeJson(message);
		logger.trace("send json data to client {}, json: {}", channel.getRemoteAddress(), json);
		return json.getBytes(CharsetUtil.UTF_8);
	}
}
