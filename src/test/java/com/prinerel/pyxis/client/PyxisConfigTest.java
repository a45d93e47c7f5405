/*
 * Tests the order of lookups, the typed getters, and how getInstance chooses and enforces the
 * server address.
 */
package com.prinerel.pyxis.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prinerel.pyxis.client.util.Constants;

import org.junit.Test;

public class PyxisConfigTest extends ZookeeperTestSupport {

	@Test
	public void readsLocalThenAppKeyThenKeyThenGlobalKey() throws Exception {
		write(APP + ".read.a", "app");
		write("read.a", "plain");
		write("global.read.a", "global");
		write("read.b", "plain");
		write("global.read.b", "global");
		write("global.read.c", "global");
		write("read.d", "central");
		System.setProperty("read.d", "local");
		try {
			PyxisConfig config = PyxisConfig.getInstance(address);
			assertEquals("app", config.getProperty("read.a"));
			assertEquals("plain", config.getProperty("read.b"));
			// The spaces are trimmed, so this resolves as "read.c".
			assertEquals("global", config.getProperty(" read.c "));
			assertEquals("local", config.getProperty("read.d"));
			assertNull(config.getProperty("read.none"));
			assertEquals("default", config.getProperty("read.none", "default"));
			try {
				// A key that is blank after trimming throws instead of returning null.
				config.getProperty(" ");
				fail("a blank key is refused");
			} catch (IllegalArgumentException expected) {
			}
		} finally {
			// read.d is not in the support class's SETTINGS list, so it must be cleared here or it
			// would leak into later tests.
			System.clearProperty("read.d");
		}
	}

	@Test
	public void typedGettersParseOrRefuse() throws Exception {
		write("typed.good", "42");
		write("typed.bad", "4x2");
		PyxisConfig config = PyxisConfig.getInstance(address);
		// "42" parses, a missing key gives null rather than an error, and "4x2" throws a
		// PyxisException.
		assertEquals(Integer.valueOf(42), config.getIntProperty("typed.good"));
		assertNull(config.getLongProperty("typed.none"));
		try {
			config.getIntProperty("typed.bad");
			fail("not an int");
		} catch (PyxisException expected) {
		}
	}

	@Test
	public void startTakesAddressFromArgumentOrLocalSettings() throws Exception {
		System.setProperty("app.env", "prod");
		try {
			// Outside 'dev', with no pyxis.zkservers set, there is no address to use.
			PyxisConfig.getInstance();
			fail("no address outside 'dev'");
		} catch (PyxisException expected) {
		}

		System.setProperty("pyxis.zkservers", address);
		// Takes its address from pyxis.zkservers. While this instance lives, asking again with the
		// same address returns it, and asking with any other address throws.
		PyxisConfig config = PyxisConfig.getInstance();
		assertSame(config, PyxisConfig.getInstance(address));
		try {
			PyxisConfig.getInstance("127.0.0.1:1");
			fail("another address");
		} catch (PyxisException expected) {
		}

		// 'dev' falls back to its own address; forced offline, so that nothing connects to it
		PyxisConfig.clearInstance();
		System.clearProperty("pyxis.zkservers");
		System.setProperty("app.env", "dev");
		System.setProperty("pyxis.offline.force", "true");
		PyxisConfig.getInstance();
		try {
			PyxisConfig.getInstance(address);
			fail("another address");
		} catch (PyxisException expected) {
			// The error names the dev address the existing instance holds.
			assertTrue(expected.getMessage().contains(Constants.CONFIG_ZKADDR_DEV));
		}
	}
}
