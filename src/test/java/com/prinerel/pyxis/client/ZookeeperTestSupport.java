/*
 * Starts one in-process ZooKeeper server and a raw client once per JVM, creates /HF/CONFIG, and
 * gives subclasses write and delete for config nodes. Before each test the singleton and the
 * listed system properties are reset and the app name and env are set. After each test the
 * client's named threads are interrupted and APP_DIR is removed. The address, client and timestamp
 * are static, so every test class in the JVM shares them.
 */
package com.prinerel.pyxis.client;

import com.prinerel.pyxis.client.util.Constants;
import com.prinerel.pyxis.client.util.MiscUtil;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * One ZooKeeper server in-process on 127.0.0.1 for all tests, and a fresh {@link PyxisConfig} for each test.
 */
public abstract class ZookeeperTestSupport {

	protected static final String APP = "pyxis-client-test";
	protected static final String ENV = "test";
	/**
	 * An absolute path, so the tests need write access to /app.
	 */
	protected static final File APP_DIR = new File("/app/" + APP);

	/**
	 * Each of these is cleared before every test. A test that sets any other property must clear
	 * it itself.
	 */
	private static final String[] SETTINGS = { "app.name", "app.env", "app.runmode", "pyxis.zkservers",
			"pyxis.offline.force", "config.report", "pyxis.report.beginSleep", "pyxis.report.intervalSleep" };

	protected static String address;
	private static ZooKeeper zookeeper;
	/**
	 * Starts at the current time and rises by one on each write, so each TIMESTAMP is larger than
	 * the one before, even for writes within the same millisecond.
	 */
	private static long timestamp = System.currentTimeMillis();

	@BeforeClass
	public static void startZookeeper() throws Exception {
		// @BeforeClass runs once per subclass, and this guard keeps it to one server for all of
		// them.
		if (address == null) {
			File dir = Files.createTempDirectory("pyxis-zk").toFile();
			// Port 0 lets the system pick a free port, which is read back below. Up to 100 client
			// connections are allowed.
			ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
			// One temp directory holds both the snapshots and the transaction log, with a 2000 ms
			// tick.
			factory.startup(new ZooKeeperServer(dir, dir, 2000));
			address = "127.0.0.1:" + factory.getLocalPort();
			// A no-op watcher: this client only writes and never waits on events.
			zookeeper = new ZooKeeper(address, 30000, event -> {
			});
			// ZooKeeper's create does not make parents, so /HF and then /HF/CONFIG must exist
			// before any config node.
			zookeeper.create("/HF", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			zookeeper.create("/HF/CONFIG", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		}
	}

	@Before
	public void resetPyxis() {
		PyxisConfig.clearInstance();
		for (String setting : SETTINGS) {
			System.clearProperty(setting);
		}
		System.setProperty("app.name", APP);
		System.setProperty("app.env", ENV);
	}

	/** Stops the checker, dumper and reporter threads of the test's instances, and removes the dump folder. */
	@After
	public void stopPyxis() throws Exception {
		// Interrupts every live thread whose name has the Pyxis prefix, whichever instance started
		// it.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith(Constants.THREAD_DEFAULT_PREFIX)) {
				thread.interrupt();
			}
		}
		if (APP_DIR.exists()) {
			// Reverse order lists children before their parents, so each directory is empty when
			// File.delete reaches it.
			try (Stream<File> files = Files.walk(APP_DIR.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile())) {
				files.forEach(File::delete);
			}
		}
	}

	/** Writes a config node as the config centre does: its newer TIMESTAMP child first, then the value. */
	protected static synchronized void write(String key, String value) throws Exception {
		// For example, key "watched" gives /HF/CONFIG/watched.
		String path = Constants.PATH_CONFIG + key;
		byte[] data = value.getBytes(Constants.ENCODING_UTF8);
		byte[] time = MiscUtil.getLongBytes(++timestamp);
		if (zookeeper.exists(path, false) == null) {
			// A new node must be created before its TIMESTAMP child, since ZooKeeper needs the
			// parent to exist first.
			zookeeper.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			zookeeper.create(path + Constants.PATH_SLASH_TIMESTAMP, time, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		} else {
			// Version -1 matches any version, so these updates never fail on a version check.
			zookeeper.setData(path + Constants.PATH_SLASH_TIMESTAMP, time, -1);
			zookeeper.setData(path, data, -1);
		}
	}

	protected static void delete(String key) throws Exception {
		// Removes the TIMESTAMP child along with the node.
		ZKUtil.deleteRecursive(zookeeper, Constants.PATH_CONFIG + key);
	}
}
