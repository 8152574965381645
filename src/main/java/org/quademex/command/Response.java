package org.quademex.command;

/**A command's response: each command's response class extends it.
 */
public class Response {

	//0 = ok, other values are errors
	private int code;

	public int getCode() {
		return code;
	}

	/**
	 * A new response has code 0, the int default, so one left unset reads as success.
	 */
	public void setCode(int code) {
		this.code = code;
	}
}
