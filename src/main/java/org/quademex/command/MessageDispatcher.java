/*
 * Keeps one process-wide table of commands, looked up either by numeric code or by
 * "namespace.command", and runs a named command by calling its service's method through
 * reflection. setCommands builds both lookup maps afresh and then swaps them in, so a lookup sees
 * either the old set or the new one, never a half-filled map. service resolves the name, invokes
 * the method with the request and casts the result to Response.
 */
package org.quademex.command;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**The registry of commands, and the dispatcher that runs them on their services.
 */
public class MessageDispatcher {

	private static final MessageDispatcher instance = new MessageDispatcher();

	/**
	 * Marked volatile so that maps swapped in by setCommands on one thread are seen by lookups on
	 * other threads; once published, the maps are only read.
	 */
	private volatile Map<Integer, CommandConfig> byCode = new HashMap<Integer, CommandConfig>();
	private volatile Map<String, CommandConfig> byName = new HashMap<String, CommandConfig>();

	private MessageDispatcher() {
	}

	public static MessageDispatcher getInstance() {
		return instance;
	}

	/**Registers the commands, replacing those registered before.
	 */
	public void setCommands(List<CommandConfig> commands) {
		// Both maps are filled completely before either field is assigned. A later entry with the
		// same code or name replaces an earlier one, so two configs coded 1001 leave only the
		// second.
		Map<Integer, CommandConfig> codes = new HashMap<Integer, CommandConfig>();
		Map<String, CommandConfig> names = new HashMap<String, CommandConfig>();
		for (CommandConfig cfg : commands) {
			codes.put(cfg.getCommandCode(), cfg);
			names.put(key(cfg.getNamespace(), cfg.getCommand()), cfg);
		}
		// byCode is assigned before byName, so a concurrent reader may briefly see the new codes
		// alongside the old names.
		this.byCode = codes;
		this.byName = names;
	}

	public CommandConfig findCommandCfg(int commandCode) {
		return byCode.get(commandCode);
	}

	public CommandConfig findCommandCfg(String namespace, String command) {
		return byName.get(key(namespace, command));
	}

	/**Runs the command on its service.
	 * @throws IllegalArgumentException for an unknown command
	 */
	public Response service(String namespace, String command, Request request) throws Exception {
		CommandConfig cfg = findCommandCfg(namespace, command);
		if (cfg == null) {
			throw new IllegalArgumentException("unknown command: " + key(namespace, command));
		}
		// Method.invoke wraps an exception thrown by the service in InvocationTargetException, and
		// the cast fails if the method returns something other than a Response.
		return (Response) cfg.method.invoke(cfg.service, request);
	}

	/**
	 * "echo" and "say" give "echo.say"; a null part becomes the text "null".
	 */
	private static String key(String namespace, String command) {
		return namespace + "." + command;
	}
}
