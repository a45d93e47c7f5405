// Stand-in for the orion base library (com.prinerel.orion), which is not available: see README.
package com.prinerel.orion.util.zookeeper;

import com.prinerel.orion.config.ConfigurationException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client over the real {@link ZooKeeper}: it opens a new session when the old one expires, and tries a call that lost
 * its connection again.
 */
public class SessionRecoverableZookeeperImpl implements SessionRecoverableZookeeper, Watcher {

	private static Logger logger = LoggerFactory.getLogger(SessionRecoverableZookeeperImpl.class);

	private final String address;
	private final int sessionTimeoutMs;
	private final int retries;
	private final long retryPauseMs;
	private final CountDownLatch connected = new CountDownLatch(1);

	private volatile ZooKeeper zookeeper;

	private interface ZookeeperCall<T> {
		T call(ZooKeeper zookeeper) throws Exception;
	}

	/**
	 * Waits up to {@code connectTimeoutMs} for the first connection, and returns unconnected when no server answers.
	 */
	public SessionRecoverableZookeeperImpl(String address, int sessionTimeoutMs, int connectTimeoutMs, int retries,
			long retryPauseMs) {
		this.address = address;
		this.sessionTimeoutMs = sessionTimeoutMs;
		this.retries = retries;
		this.retryPauseMs = retryPauseMs;
		connect();
		try {
			if (!connected.await(connectTimeoutMs, TimeUnit.MILLISECONDS)) {
				logger.warn("Zookeeper[" + address + "] is not connected in " + connectTimeoutMs + "ms.");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void connect() {
		try {
			zookeeper = new ZooKeeper(address, sessionTimeoutMs, this);
		} catch (IOException e) {
			throw new ConfigurationException("Create zookeeper client[" + address + "] failed.", e);
		}
	}

	@Override
	public void process(WatchedEvent event) {
		if (event.getState() == Event.KeeperState.SyncConnected) {
			connected.countDown();
		} else if (event.getState() == Event.KeeperState.Expired) {
			logger.warn("Zookeeper[" + address + "]'s session is expired, open a new one.");
			connect();
		}
	}

	private <T> T call(ZookeeperCall<T> call) throws Exception {
		for (int i = 0;; i++) {
			try {
				return call.call(zookeeper);
			} catch (KeeperException.ConnectionLossException e) {
				if (i >= retries) {
					throw e;
				}
				Thread.sleep(retryPauseMs);
			}
		}
	}

	@Override
	public Stat exists(String path, boolean watch) throws Exception {
		return call(zk -> zk.exists(path, watch));
	}

	@Override
	public Stat exists(String path, Watcher watcher) throws Exception {
		return call(zk -> zk.exists(path, watcher));
	}

	@Override
	public byte[] getData(String path, boolean watch, Stat stat) throws Exception {
		return call(zk -> zk.getData(path, watch, stat));
	}

	@Override
	public void ensurePath(String path) throws Exception {
		int index = 0;
		do {
			index = path.indexOf('/', index + 1);
			String node = (index < 0) ? path : path.substring(0, index);
			try {
				call(zk -> zk.create(node, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT));
			} catch (KeeperException.NodeExistsException e) {
				// made already
			}
		} while (index > 0);
	}

	@Override
	public boolean isConnected() {
		return zookeeper.getState().isConnected();
	}
}
