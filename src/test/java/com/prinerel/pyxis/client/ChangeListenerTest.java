/*
 * Checks that a listener added to PyxisConfig is told of a changed value, of a deleted key, and of
 * an app-prefixed key created after the first read. Each call is queued as "key path newVal", and
 * each step polls the queue with a timeout so it can wait for background delivery.
 */
package com.prinerel.pyxis.client;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;

import com.prinerel.orion.config.ConfigChangeListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class ChangeListenerTest extends ZookeeperTestSupport {

	private final BlockingQueue<String> changes = new LinkedBlockingQueue<String>();

	/**
	 * The queue is unbounded, so add never blocks the thread that delivers the change.
	 */
	private final ConfigChangeListener listener = (key, path, newVal) -> changes.add(key + " " + path + " " + newVal);

	@Test
	public void watchCallsListenerOnChangeAndDelete() throws Exception {
		write("watched", "one");
		// The global key is written first so that deleting the plain key falls back to "global",
		// which the listener then reports.
		write("global.watched", "global");
		PyxisConfig config = PyxisConfig.getInstance(address);
		assertEquals("one", config.getProperty("watched"));
		config.addChangeListener(listener);

		write("watched", "two");
		assertEquals("watched /HF/CONFIG/watched two", changes.poll(10, SECONDS));
		assertEquals("two", config.getProperty("watched"));

		delete("watched");
		assertEquals("watched /HF/CONFIG/watched global", changes.poll(10, SECONDS));
		assertEquals("global", config.getProperty("watched"));
	}

	@Test
	public void checkerFindsAppKeyCreatedLater() throws Exception {
		write("checked", "plain");
		PyxisConfig config = PyxisConfig.getInstance(address);
		assertEquals("plain", config.getProperty("checked"));
		config.addChangeListener(listener);

		write(APP + ".checked", "app");
		// The path reported is still the plain key's node, although the new value comes from the
		// app-prefixed node.
		assertEquals("checked /HF/CONFIG/checked app", changes.poll(45, SECONDS));
		assertEquals("app", config.getProperty("checked"));
	}
}
