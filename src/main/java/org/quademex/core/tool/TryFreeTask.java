package org.quademex.core.tool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**A task that logs what it throws and never throws.
 */
public abstract class TryFreeTask implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(TryFreeTask.class);

	@Override
	public void run() {
		try {
			call();
		} catch (Throwable e) {
			logger.error("task failed", e);
		}
	}

	protected abstract void call() throws Exception;
}
