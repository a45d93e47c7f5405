/*
 * Tests the dump of read configs to a properties file and the offline mode that reads it back. The
 * first test waits for the background dumper to write the file. The second writes the dump itself
 * with chosen times and checks a missing file, a fresh file (forced, and again with an unreachable
 * server) and an expired file.
 */
package com.prinerel.pyxis.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prinerel.pyxis.client.util.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Test;

public class OfflineModeTest extends ZookeeperTestSupport {

	/**
	 * With ENV "test" this is /app/pyxis-client-test/data/pyxis/config-dump-test.properties.
	 */
	private static final File DUMP_FILE = new File(APP_DIR, "data/pyxis/config-dump-" + ENV + ".properties");

	@Test
	public void dumperWritesConfigsReadWhileConnected() throws Exception {
		write("dumped", "value");
		// The stored value carries SECRET_PREFIX, yet both the read and the dump give it without
		// the prefix.
		write("dumped.secret", Constants.SECRET_PREFIX + "hidden");
		PyxisConfig config = PyxisConfig.getInstance(address);
		assertEquals("value", config.getProperty("dumped"));
		assertEquals("hidden", config.getProperty("dumped.secret"));

		Properties dump = new Properties();
		// Polls once a second for up to 45 seconds and stops once the last-dump-time entry
		// appears; each load merges into the same Properties.
		for (int i = 0; i < 45 && dump.getProperty(Constants.INTERN_CONFIG_LAST_DUMP_TIME) == null; i++) {
			Thread.sleep(1000);
			if (DUMP_FILE.exists()) {
				try (InputStream in = new FileInputStream(DUMP_FILE)) {
					dump.load(in);
				}
			}
		}
		assertEquals("value", dump.getProperty("dumped"));
		assertEquals("hidden", dump.getProperty("dumped.secret"));
	}

	@Test
	public void offlineReadsDumpFileWhileItIsFresh() throws Exception {
		System.setProperty("pyxis.offline.force", "true");
		// No dump exists yet, because the @After of the support class deletes APP_DIR after each
		// test.
		assertOfflineFails("dump file not found");

		writeDump(System.currentTimeMillis());
		assertEquals("stored", readOffline(address));

		// no server answers: offline without being forced
		System.clearProperty("pyxis.offline.force");
		// Binding port 0 and then closing the socket yields a port with nothing listening, so the
		// connection fails and the client falls back to the fresh dump.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertEquals("stored", readOffline("127.0.0.1:" + closedPort));

		System.setProperty("pyxis.offline.force", "true");
		// Stamps the dump a minute beyond DUMP_PERIOD_VALIDITY in the past, so it counts as
		// expired.
		writeDump(System.currentTimeMillis() - Constants.DUMP_PERIOD_VALIDITY - 60000);
		assertOfflineFails("dump file is expired");
	}

	private String readOffline(String address) {
		// Clearing the singleton makes each read start a new instance that sees the current
		// settings and dump file.
		PyxisConfig.clearInstance();
		return PyxisConfig.getInstance(address).getProperty("offline.key");
	}

	private void assertOfflineFails(String cause) {
		try {
			readOffline(address);
			// fail throws an AssertionError, not a PyxisException, so the catch below does not
			// swallow it.
			fail(cause);
		} catch (PyxisException expected) {
			assertTrue(expected.getMessage().contains(cause));
		}
	}

	private void writeDump(long lastDumpTime) throws Exception {
		Properties dump = new Properties();
		dump.setProperty("offline.key", "stored");
		dump.setProperty(Constants.INTERN_CONFIG_LAST_DUMP_TIME, String.valueOf(lastDumpTime));
		// The folder has to be made again because it is removed after each test.
		DUMP_FILE.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(DUMP_FILE)) {
			dump.store(out, null);
		}
	}
}
