package org.quademex.command.tcp;

/**针对消息内容，多一层协议，以支持多种消息支持，包括context读取与写入, 结合 {@link org.quademex.command.CommandContext}
 */
public interface ChannelProtocols {

	//默认socket
	String Socket = "Socket";
	
	//http协议
	String Http = "Http";
	
	//web socket协议
	String WebSocket = "WebSocket";
}
