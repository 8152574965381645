package org.quademex.command.session;

/**Finds or creates the sessions by id.
 */
public interface SessionManager {

	Session getSession(String sessionId, boolean create);
}
