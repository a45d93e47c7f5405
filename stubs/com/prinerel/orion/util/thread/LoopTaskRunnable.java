// Stand-in for the orion base library (com.prinerel.orion), which is not available: see README.
package com.prinerel.orion.util.thread;

import com.prinerel.orion.util.misc.Command;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a command after a first sleep, then again after each interval,
 * until {@link #setLoopingBreak()} or an interrupt.
 */
public class LoopTaskRunnable implements Runnable {

	private static Logger logger = LoggerFactory.getLogger(LoopTaskRunnable.class);

	private final Command command;
	private final long beginSleepMs;
	private final long intervalMs;

	private volatile boolean loopingBreak;

	public LoopTaskRunnable(Command command, long beginSleepMs, long intervalMs) {
		this.command = command;
		this.beginSleepMs = beginSleepMs;
		this.intervalMs = intervalMs;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(beginSleepMs);
			while (!loopingBreak) {
				try {
					command.execute();
				} catch (InterruptedException e) {
					throw e;
				} catch (Exception e) {
					logger.warn("Execute loop task[" + command + "] failed.", e);
				}
				Thread.sleep(intervalMs);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void setLoopingBreak() {
		loopingBreak = true;
	}
}
