/*
 * Carries the echoed text back to the client, together with the client's address and the channel's
 * protocol name, which EchoService copies from the command context. Response adds the status code.
 */
package org.quademex.command.tcp.example;

import org.quademex.command.Response;

/**The example command's response: the text, and where and how it came.
 */
public class EchoResponse extends Response {

	private String text;
	private String remoteAddress;
	private String channelProtocol;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public String getChannelProtocol() {
		return channelProtocol;
	}

	public void setChannelProtocol(String channelProtocol) {
		this.channelProtocol = channelProtocol;
	}
}
