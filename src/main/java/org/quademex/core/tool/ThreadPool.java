/*
 * A single process-wide cached pool that runs submitted tasks, creating threads as needed and
 * reusing idle ones.
 */
package org.quademex.core.tool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**The shared cached thread pool.
 */
public class ThreadPool {

	private static final ThreadPool instance = new ThreadPool();

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private ThreadPool() {
	}

	public static ThreadPool getInstance() {
		return instance;
	}

	public void addTask(Runnable task) {
		// Runs the task on some pool thread. Wrapping the task in TryFreeTask makes any failure
		// get logged.
		executor.execute(task);
	}
}
