/*
 * Serializes the payload object of an outgoing Transport to a JSON string with the supplied
 * JsonEngine, and the base encoder puts that string back into the Transport in place of the
 * object.
 */
package org.quademex.command.tcp.websocket.handler;

import org.quademex.json.JsonEngine;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler.Sharable;

/**
 * 文本json格式的消息编码器，用于将业务模型的对象序列化后发给web客户端
 */
@Sharable
public class JsonTextEncoder extends TextMessageEncoder {

	private JsonEngine jsonEngine;
	
	public JsonTextEncoder(JsonEngine jsonEngine) {
		this.jsonEngine = jsonEngine;
	}
	
	@Override
	protected String encode(Object response, Channel channel) {
		String json = jsonEngine.writeJson(response);
		logger.trace("send json data to client {}, json: {}", 
				channel.getRemoteAddress(), json);
		return json;
	}

}
