/*
 * Gives every transport codec a logger named for its concrete class, the dispatcher singleton and
 * the '.' text separator.
 */
package org.quademex.command.tcp.transport;

import org.quademex.command.MessageDispatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Helper {
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	protected final MessageDispatcher dispatcher = MessageDispatcher.getInstance();
	
	public static final char TextKeyWord = '.';
}
