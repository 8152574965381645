package org.quademex.command.session;

/**A client's session.
 */
public interface Session {

	void invalidate();
}
