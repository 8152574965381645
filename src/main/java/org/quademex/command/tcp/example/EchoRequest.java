package org.quademex.command.tcp.example;

import org.quademex.command.Request;

/**The example command's request: a text.
 */
public class EchoRequest extends Request {

	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
