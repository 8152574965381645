/*
 * Copies five figures from a ThreadPoolExecutor when constructed, so later reads show that moment
 * rather than the pool's current state.
 */
package org.quademex.command.tcp.support;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * A snapshot of a thread pool's figures.
 */
public class TheadPoolStatistics {

	private final int poolSize;
	private final int activeCount;
	private final int largestPoolSize;
	private final long completedTaskCount;
	private final int queueSize;

	/**
	 * The figures are read one after another, not atomically, so they may not agree exactly; for
	 * example, activeCount can exceed a poolSize read a moment earlier.
	 */
	public TheadPoolStatistics(ThreadPoolExecutor executor) {
		this.poolSize = executor.getPoolSize();
		this.activeCount = executor.getActiveCount();
		this.largestPoolSize = executor.getLargestPoolSize();
		this.completedTaskCount = executor.getCompletedTaskCount();
		// Counts tasks waiting in the queue for a thread, not tasks that are running.
		this.queueSize = executor.getQueue().size();
	}

	public int getPoolSize() {
		return poolSize;
	}

	public int getActiveCount() {
		return activeCount;
	}

	public int getLargestPoolSize() {
		return largestPoolSize;
	}

	public long getCompletedTaskCount() {
		return completedTaskCount;
	}

	public int getQueueSize() {
		return queueSize;
	}
}
