package org.quademex.command.tcp;

import org.quademex.command.CommandConfig;

/**One message on its way through a pipeline: the command code, the payload and the command's config.
 */
public class Transport {

	private final int command;
	/**
	 * The payload is the only mutable field, so each pipeline stage can replace it as the message
	 * changes form.
	 */
	private Object payload;
	private final CommandConfig cfg;

	public Transport(int command, Object payload, CommandConfig cfg) {
		this.command = command;
		this.payload = payload;
		this.cfg = cfg;
	}

	public int getCommand() {
		return command;
	}

	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	public CommandConfig getCfg() {
		return cfg;
	}

	@Override
	public String toString() {
		// A byte payload prints as its length, for example "12 bytes", never as its content.
		Object data = payload instanceof byte[] ? ((byte[]) payload).length + " bytes" : payload;
		return "Transport[command=" + command + ", cfg=" + cfg + ", payload=" + data + "]";
	}
}
