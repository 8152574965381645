/*
 * Turns inbound messages into Transport objects keyed by a numeric command code, either a binary
 * frame whose first four bytes hold the code or text split at the first '.'. Both paths look the
 * code up in the shared dispatcher, and they log and return null when nothing matches.
 */
package org.quademex.command.tcp.transport;

import org.quademex.command.CommandConfig;
import org.quademex.command.tcp.Transport;
import org.quademex.core.util.TypeConverter;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;

public class CommandDecoder extends Helper implements TransportDecoder {
	@Override
	public Transport decode(ChannelBuffer buffer, Channel channel) {
		int command = buffer.readInt();
		CommandConfig cfg = dispatcher.findCommandCfg(command);
		if(cfg == null) {
			logger.error("unknown command. {}, remote address {}", command, channel.getRemoteAddress());
			return null;
		}
		// Copies the bytes that follow the code; getBytes with an explicit index does not move the
		// reader index.
		int index = buffer.readerIndex();
		int length = buffer.readableBytes();
		byte[] data = new byte[length];
		buffer.getBytes(index, data);
		return new Transport(command, data, cfg);
	}

	@Override
	public Transport decode(String text, Channel channel) {
		String[] array = parse(text);
		if(array == null) {
			logger.error(String.format("unknown text format. %s, remote address %s", text, channel.getRemoteAddress()));
			return null;
		}
		//命令码
		int command = TypeConverter.toInt(array[0], Integer.MIN_VALUE);
		//参数数据
		String data = array[1];
		//查询命令的具体配置信息
		CommandConfig cfg = dispatcher.findCommandCfg(command);
		if(cfg == null) {
			logger.error(String.format("unknown command. %s, remote address %s", array[0], channel.getRemoteAddress()));
			return null;
		}
		
		return new Transport(0, data, cfg);
	}
	
	private String[] parse(String text) {
		//根据关键标识符索引数据
		int index = text.indexOf(TextKeyWord);
		if(index < 0)
			return null;
		String[] array = new String[2];
		//截取请求串的 命令代码 
		array[0] = text.substring(0, index);
		//截取请求的参数数据
		array[1] = text.substring(index + 1);
		return array;
	}

}
