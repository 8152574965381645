/*
 * Parses the text payload of an incoming Transport as JSON into the request class that the base
 * decoder passes in, using the supplied JsonEngine.
 */
package org.quademex.command.tcp.websocket.handler;

import org.quademex.json.JsonEngine;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler.Sharable;

/**
 * 文本json格式的消息解码器，用于将web客户端发过来的消息反序列化为业务模型的对象
 */
@Sharable
public class JsonTextDecoder extends TextMessageDecoder {

	private JsonEngine jsonEngine;
	
	public JsonTextDecoder(JsonEngine jsonEngine) {
		this.jsonEngine = jsonEngine;
	}
	
	@Override
	protected Object decode(String data, Class type, Channel channel) {
		String json = data;
		logger.trace("receive json data from {}, json: {}", 
				channel.getRemoteAddress(), json);
		return jsonEngine.readObject(json, type);
	}
	
}
