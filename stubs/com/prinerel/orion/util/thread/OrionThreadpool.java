// Stand-in for the orion base library (com.prinerel.orion), which is not available: see README.
package com.prinerel.orion.util.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed pool of named daemon threads.
 */
public class OrionThreadpool {

	private final ExecutorService executor;

	private OrionThreadpool(ExecutorService executor) {
		this.executor = executor;
	}

	public static OrionThreadpool newFixedThreadpool(final String namePrefix, int threads) {
		final AtomicInteger count = new AtomicInteger();
		return new OrionThreadpool(Executors.newFixedThreadPool(threads, runnable -> {
			Thread thread = new Thread(runnable, namePrefix + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}));
	}

	public void execute(Runnable task) {
		executor.execute(task);
	}
}
