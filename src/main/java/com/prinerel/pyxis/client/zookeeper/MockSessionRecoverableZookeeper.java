/*
 * Implements the session-recoverable ZooKeeper interface with no-op operations: every read and
 * create returns null, writes, deletes and path operations do nothing, and isConnected reports the
 * flag fixed at construction. ZookeeperConfig builds one with false in forced offline mode, so its
 * lookups see a disconnected client and read from the offline configuration instead.
 */
package com.prinerel.pyxis.client.zookeeper;

import com.prinerel.orion.util.zookeeper.SessionRecoverableZookeeper;

import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;

public class MockSessionRecoverableZookeeper implements SessionRecoverableZookeeper {

    /**
     * Fixed for the lifetime of the instance; nothing here ever changes it.
     */
    private final boolean connected;

    public MockSessionRecoverableZookeeper(boolean connected) {
        this.connected = connected;
    }

    @Override
    public Stat exists(String path, boolean watch) throws Exception {
        // Returning null makes callers treat every node as absent.
        return null;
    }

    @Override
    public Stat exists(String path, Watcher watcher) throws Exception {
        return null;
    }

    public String create(String path, byte[] data, List<ACL> acl, CreateMode createMode) throws Exception {
        return null;
    }

    public byte[] getData(String path, Watcher watcher, Stat stat) throws Exception {
        return null;
    }

    @Override
    public byte[] getData(String path, boolean watch, Stat stat) throws Exception {
        return null;
    }

    public Stat setData(String path, byte[] data, int version) throws Exception {
        return null;
    }

    public List<String> getChildren(String path, boolean watch) throws Exception {
        return null;
    }

    public void delete(String path, int expectedVersion) throws Exception {
    }

    @Override
    public void ensurePath(String path) throws Exception {
    }

    public void resetEnsurePath(String path) {
    }

    public void resetEnsurePaths() {
    }

    @Override
    public boolean isConnected() {
        // The only member whose result depends on state; every other method ignores its arguments.
        return connected;
    }

    public void close() throws Exception {
    }

}
