package org.quademex.command;

import java.util.Map;

/**The running command's context, kept on the thread that runs it.
 */
public class CommandContext {

	public static final String RemoteAddress = "org.quademex.command.CommandContext.RemoteAddress";

	public static final String ChannelProtocol = "org.quademex.command.CommandContext.ChannelProtocol";

	/**
	 * Each thread sees only the context it set; a pooled thread keeps it until setContext(null) or
	 * another set.
	 */
	private static final ThreadLocal<CommandContext> local = new ThreadLocal<CommandContext>();

	private final Map<String, Object> values;

	public CommandContext(Map<String, Object> values) {
		this.values = values;
	}

	public static CommandContext getContext() {
		return local.get();
	}

	/**Sets the context of the current thread; null clears it.
	 */
	public static void setContext(CommandContext context) {
		if (context == null) {
			local.remove();
		} else {
			local.set(context);
		}
	}

	public Object get(String key) {
		return values.get(key);
	}
}
