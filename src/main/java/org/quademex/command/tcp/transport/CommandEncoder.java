/*
 * Builds outbound messages for the command-code protocol that CommandDecoder reads. Binary output
 * is the code as a four-byte int followed by the byte[] payload, and text output is the code, '.',
 * then the String payload.
 */
package org.quademex.command.tcp.transport;

import org.quademex.command.CommandConfig;
import org.quademex.command.tcp.Transport;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class CommandEncoder extends Helper implements TransportEncoder{
	@Override
	public ChannelBuffer encodeBuffer(Transport transport) {
		//获取传输对象中的数据
		byte[] data = (byte[]) transport.getPayload();
		//内容长度
		int length = data.length;
		//根据数据长度 + 命令码（4个字节）构建数据缓冲区，并在最开始的4个字节中写入命令码
		ChannelBuffer buffer = ChannelBuffers.dynamicBuffer(length + 4);
		buffer.writeInt(transport.getCommand());
		//并将实体的数据写入缓冲区中
		buffer.writeBytes(data);
		return buffer;
	}
	@Override
	public String encodeText(Transport transport) {
		String data = (String) transport.getPayload();
		CommandConfig cfg = transport.getCfg();
		// Text decoding stores 0 as the command and keeps the real code only in the config, so the
		// config's code wins when one is present.
		int command = cfg != null ? cfg.getCommandCode() : transport.getCommand();
		return build(command, data);
	}
	
	private String build(int command, String data) {
		StringBuilder sb = new StringBuilder(data.length() + 5);
		sb.append(command).append(TextKeyWord);
		sb.append(data);
		return sb.toString();
	}
}
