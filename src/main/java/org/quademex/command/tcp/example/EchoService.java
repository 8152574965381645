/*
 * Serves the echo example in two ways: say answers the dispatched command with the request's text
 * plus values from the context, and echo returns its argument for the Hessian interface.
 */
package org.quademex.command.tcp.example;

import org.quademex.command.CommandContext;

/**The example service: command "echo.say" and the Hessian {@link Echo}.
 */
public class EchoService implements Echo {

	public EchoResponse say(EchoRequest request) {
		// A context must be set on this thread before the call; with none, ctx is null and the
		// next lines throw NullPointerException.
		CommandContext ctx = CommandContext.getContext();
		EchoResponse response = new EchoResponse();
		response.setText(request.getText());
		response.setRemoteAddress((String) ctx.get(CommandContext.RemoteAddress));
		response.setChannelProtocol((String) ctx.get(CommandContext.ChannelProtocol));
		return response;
	}

	@Override
	public String echo(String text) {
		return text;
	}
}
