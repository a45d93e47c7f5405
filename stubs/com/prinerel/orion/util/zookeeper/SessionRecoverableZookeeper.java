// Stand-in for the orion base library (com.prinerel.orion), which is not available: see README.
package com.prinerel.orion.util.zookeeper;

import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;

/**
 * A ZooKeeper client that outlives its sessions.
 */
public interface SessionRecoverableZookeeper {

	Stat exists(String path, boolean watch) throws Exception;

	Stat exists(String path, Watcher watcher) throws Exception;

	byte[] getData(String path, boolean watch, Stat stat) throws Exception;

	/** Creates each missing node of the path, as 'mkdir -p' does. */
	void ensurePath(String path) throws Exception;

	boolean isConnected();
}
