package org.quademex.command;

import java.lang.reflect.Method;

/**One command: its code, namespace, name, and the service method of that name that handles it.
 */
public class CommandConfig {

	private final int commandCode;
	private final String namespace;
	private final String command;
	final Object service;
	final Method method;

	/**
	 * @param commandCode command code
	 * @param namespace namespace
	 * @param command command name, the name of the service's public one-argument method
	 * @param service the service object
	 */
	public CommandConfig(int commandCode, String namespace, String command, Object service) {
		this.commandCode = commandCode;
		this.namespace = namespace;
		this.command = command;
		this.service = service;
		// The method is looked up once, here, so a command name with no matching method fails at
		// construction rather than at dispatch.
		this.method = findMethod(service.getClass(), command);
	}

	private static Method findMethod(Class<?> type, String name) {
		// getMethods includes inherited public methods; with several one-argument overloads, the
		// first in getMethods order wins, and that order is unspecified.
		for (Method m : type.getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == 1) {
				return m;
			}
		}
		throw new IllegalArgumentException("no public one-argument method " + name + " in " + type.getName());
	}

	public int getCommandCode() {
		return commandCode;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getCommand() {
		return command;
	}

	public Class<?> getRequestClass() {
		return method.getParameterTypes()[0];
	}

	public Class<?> getResponseClass() {
		return method.getReturnType();
	}

	@Override
	public String toString() {
		return commandCode + ":" + namespace + "." + command;
	}
}
