/*
 * Decodes text of the form namespace.method.data and looks up the command configuration by
 * namespace and method. It returns a Transport with command 0 that carries the data and that
 * config, or null when parsing or the lookup fails.
 */
package org.quademex.command.tcp.transport;

import org.quademex.command.CommandConfig;
import org.quademex.command.tcp.Transport;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;

public class NamespaceDecoder extends Helper implements TransportDecoder {
	@Override
	public Transport decode(ChannelBuffer buffer, Channel channel) {
		throw new RuntimeException("Code is not implemented");
	}

	@Override
	public Transport decode(String text, Channel channel) {
		String[] array = parse(text);
		// A message with fewer than two dots returns null without logging.
		if(array == null)
			return null;
		String namespace = array[0];
		String method = array[1];
		String data = array[2];
		CommandConfig cfg = dispatcher.findCommandCfg(namespace, method);
		if(cfg == null) {
			logger.error(String.format("unknown command. %s.%s, remote address %s", namespace, method, channel.getRemoteAddress()));
			return null;
		}
		return new Transport(0, data, cfg);
	}
	
	private String[] parse(String text) {
		//需要返回的字符串数组
		String[] array = new String[3];
		int begin = 0, end = 0;
		//根据关键标识符索引数据
		for(int i = 0;i < 2;i++) {
			end = text.indexOf(TextKeyWord, begin);
			if(end < 0)
				return null;
			//获取命名空间和方法名称
			array[i] = text.substring(begin, end);
			begin = end + 1;
		}
		// Data is everything after the second dot and may itself contain dots: "user.login.a.b"
		// gives user, login and a.b.
		array[2] = text.substring(begin);
		return array;
	}

}
