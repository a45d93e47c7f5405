/*
 * Resolves configuration values stored as ZooKeeper nodes and keeps them current. Each lookup goes
 * through the shared `configurations` cache keyed by node path; on a miss it reads the node when
 * connected, arming a per-path watcher, or asks the offline configuration when disconnected.
 * Changes come back by two routes that share the same steps: ConfigChangeWatcher reacts to
 * ZooKeeper events, and the ConfigChangeChecker thread polls every cached path roughly every 30
 * seconds. Both reload a node only when its timestamp child grows past the value in `timestamps`,
 * then report related keys whose resolved value changed through handleChange. A second daemon
 * thread dumps the cache to a local file, which backs the offline configuration.
 */
package com.prinerel.pyxis.client.zookeeper;

import static com.prinerel.pyxis.client.util.Constants.CONFIG_SOURCE_OFFLINE;
import static com.prinerel.pyxis.client.util.Constants.CONFIG_SOURCE_ZOOKEEPER;
import static com.prinerel.pyxis.client.util.Constants.GLOBAL_PREFIX;
import static com.prinerel.pyxis.client.util.Constants.INTERN_FORCE_OFFLINE;
import static com.prinerel.pyxis.client.util.Constants.PATH_CONFIG;
import static com.prinerel.pyxis.client.util.Constants.PATH_SERVICE_SERVER;
import static com.prinerel.pyxis.client.util.Constants.PATH_SERVICE_WEIGHT;
import static com.prinerel.pyxis.client.util.Constants.PATH_SLASH_TIMESTAMP;
import static com.prinerel.pyxis.client.util.Constants.THREAD_CONFIG_CHANGE_CHECKER;

import com.prinerel.orion.config.Configuration;
import com.prinerel.orion.config.ConfigurationException;
import com.prinerel.orion.util.misc.Reference;
import com.prinerel.orion.util.thread.LoopTaskRunnable;
import com.prinerel.orion.util.zookeeper.SessionRecoverableZookeeper;
import com.prinerel.orion.util.zookeeper.SessionRecoverableZookeeperImpl;
import com.prinerel.pyxis.client.PyxisException;
import com.prinerel.pyxis.client.intern.CentralConfig;
import com.prinerel.pyxis.client.intern.CentralConfigSupport;
import com.prinerel.pyxis.client.intern.ConfigLocalDumper;
import com.prinerel.pyxis.client.intern.OfflineConfig;
import com.prinerel.pyxis.client.util.MiscUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;

public class ZookeeperConfig extends CentralConfigSupport implements CentralConfig
{
    /**
     * Start delay for the dump loop in milliseconds: 30,000 ms, or 30 seconds.
     */
    private static final long DUMP_START = 1000 * 30;

    /**
     * Interval for the dump loop in milliseconds: 120,000 ms, or 2 minutes.
     */
    private static final long DUMP_INTERVAL = 1000 * 120;

    private static final String APPNAME_HOLDER = "{appname}";

    private static final String ENV_HOLDER = "{env}";

    /**
     * Both placeholders are filled in setupOfflineMode; application "shop" and environment "prod"
     * give /app/shop/data/pyxis/config-dump-prod.properties.
     */
    private static final String DUMP_FILE = "/app/{appname}/data/pyxis/config-dump-{env}.properties";

    /**
     * Either the real client or, under the force-offline system property, a mock that always
     * reports disconnected.
     */
    private SessionRecoverableZookeeper zookeeper;

    /**
     * Assigned last in the constructor; getProperty_ consults it whenever the client is
     * disconnected and the path is not yet cached.
     */
    private Configuration offlineConfig;

    /**
     * Set only at construction, from the system property; while true, the dump switch refuses
     * every dump.
     */
    private boolean forceOffline;

    /**
     * One watcher per node path, so re-arming a path reuses the same instance instead of piling up
     * new ones.
     */
    private ConcurrentMap<String, Watcher> changeWatchers = new ConcurrentHashMap<String, Watcher>();

    /**
     * A Reference holding null records a node known to be absent, so that miss is not queried
     * again. The dumper and both change routes share this map and lock the Reference itself.
     */
    private ConcurrentMap<String, Reference<String>> configurations = new ConcurrentHashMap<String, Reference<String>>();

    /**
     * Last seen timestamp-child value per node path; a node's data is read again only when this
     * value grows.
     */
    private ConcurrentMap<String, Long> timestamps = new ConcurrentHashMap<String, Long>();

    public ZookeeperConfig(String zookeeperAddress, String runMode, String environment,
            String applicationName)
    {
        super(zookeeperAddress, runMode, environment, applicationName);
        // The "offline" run mode gets a 6000 connect timeout; any other mode gets 4000.
        int connectTimeout = "offline".equals(runMode) ? 6000 : 4000;
        if ("true".equalsIgnoreCase(System.getProperty(INTERN_FORCE_OFFLINE)))
        {
            forceOffline = true;
            zookeeper = new MockSessionRecoverableZookeeper(false);
            printForceOfflineWarning();
        }
        else
        {
            zookeeper = new SessionRecoverableZookeeperImpl(address, 50000,
                    connectTimeout, 1, 10);
        }
        // Failures here are only logged, so construction goes on even if ZooKeeper is unreachable.
        ensurePathExistence(new String[]
        {
                PATH_CONFIG, PATH_SERVICE_SERVER, PATH_SERVICE_WEIGHT
        });
        startConfigChangeChecker();
        // Runs after the checker thread starts, so offlineConfig is null until this returns.
        setupOfflineMode();
    }

    @Override
    public String getProperty(String parent, String key)
    {
        String originalValue = getProperty_(parent, key);
        String finalValue = MiscUtil.getFinalString(originalValue);
        // The source is offline when MiscUtil.isOffline flags the raw value, or when nothing was
        // found while disconnected; otherwise it is reported as ZooKeeper.
        String source = (MiscUtil.isOffline(originalValue) || originalValue == null
                && !zookeeper.isConnected()) ? CONFIG_SOURCE_OFFLINE : CONFIG_SOURCE_ZOOKEEPER;
        // Logs a source/key pair only on its first lookup, when putIfAbsent finds no earlier
        // entry.
        if (logConfigFlags.putIfAbsent(source + "/" + key, true) == null)
        {
            MiscUtil.logconfig("Got", source, key, finalValue, runMode,
                    MiscUtil.isSecret(originalValue));
        }
        return finalValue;
    }

    /**
     * For PATH_CONFIG, a key k without the application prefix is looked up as
     * applicationNamePrefix+k, then k, then GLOBAL_PREFIX+k (skipped if k already starts with it).
     * The first non-null result wins. A key that already carries the application prefix is looked
     * up only as is.
     */
    private String getProperty_(String parent, String key)
    {
        String originalValue = null;
        if (PATH_CONFIG.equals(parent))
        {
            boolean skipGlobal = true;
            if (!key.startsWith(applicationNamePrefix))
            {
                originalValue = getProperty_(parent, key, applicationNamePrefix + key);
                skipGlobal = false;
            }
            // The bare key is fetched even when the prefixed value was found, so its node is
            // cached and watched too.
            String originalValue_ = getProperty_(parent, key, key);
            originalValue = (originalValue != null) ? originalValue : originalValue_;
            if (!skipGlobal && !key.startsWith(GLOBAL_PREFIX))
            {
                originalValue_ = getProperty_(parent, key, GLOBAL_PREFIX + key);
                originalValue = (originalValue != null) ? originalValue : originalValue_;
            }
        }
        else
        {
            originalValue = getProperty_(parent, key, key);
        }
        return originalValue;
    }

    private String getProperty_(String parent, String sourceKey, String key)
            throws ConfigurationException
    {
        // Registers sourceKey against the key actually looked up, through the superclass, before
        // any fetch.
        setConfigMapping(sourceKey, key);
        String path = parent + MiscUtil.normalizeNodeName(key);
        Reference<String> reference = configurations.get(path);
        if (reference == null)
        {
            if (!zookeeper.isConnected())
            {
                // The offline result is cached even when null, so later reads reuse it until
                // change handling replaces or removes it.
                reference = new Reference<String>(offlineConfig.getProperty(key));
            }
            else
            {
                String tsPath = path + PATH_SLASH_TIMESTAMP;
                try
                {
                    // An exists watch fires on the node's data change or deletion, which
                    // ConfigChangeWatcher handles.
                    Watcher watcher = retrieveChangeWatcher(key, path, tsPath);
                    if (zookeeper.exists(path, watcher) != null)
                    {
                        // Read without a watch, because the exists watch already covers data
                        // changes.
                        byte[] data = zookeeper.getData(path, false, null);
                        reference = new Reference<String>(MiscUtil.getOriginalString(data));
                        try
                        {
                            // The timestamp is optional; a failure reading it is only logged, so
                            // the value is still returned.
                            if (zookeeper.exists(tsPath, false) != null)
                            {
                                timestamps.put(path,
                                        MiscUtil.getLong(zookeeper.getData(tsPath, false, null)));
                            }
                        }
                        catch (KeeperException e)
                        {
                            logger.warn("Get config[" + key + "]'s timestamp failed, cause: "
                                    + e.getMessage() + ".");
                        }
                    }
                    else
                    {
                        // Absence is cached as a null Reference. The checker later finds the node
                        // if it is created and reloads it once its timestamp child exists, since
                        // no timestamp is stored yet.
                        reference = new Reference<String>(null);
                    }
                }
                catch (Exception e)
                {
                    // Any failure is wrapped, and nothing is cached for the path.
                    throw new PyxisException("Get config[" + key + "] from zookeeper failed.", e);
                }
            }
            configurations.put(path, reference);
        }
        return reference.get();
    }

    private Watcher retrieveChangeWatcher(String key, String nodePath, String tsPath)
    {
        // putIfAbsent makes threads that race here share the watcher that won.
        Watcher watcher = changeWatchers.get(nodePath);
        if (watcher == null)
        {
            watcher = new ConfigChangeWatcher(key, nodePath, tsPath);
            Watcher _watcher = changeWatchers.putIfAbsent(nodePath, watcher);
            if (_watcher != null)
            {
                watcher = _watcher;
            }
        }
        return watcher;
    }

    private void startConfigChangeChecker()
    {
        Thread checkerThread = new Thread(new ConfigChangeChecker(), THREAD_CONFIG_CHANGE_CHECKER);
        // Daemon, so this polling loop does not keep the JVM alive.
        checkerThread.setDaemon(true);
        checkerThread.start();
    }

    private void setupOfflineMode()
    {
        String dumpFile = DUMP_FILE.replace(APPNAME_HOLDER, applicationName).replace(ENV_HOLDER,
                environment);

        ConfigLocalDumper configDumper = new ConfigLocalDumper(new ConfigLocalDumper.DumpSwitch()
        {
            // Counts consecutive disconnected checks; any connected check resets it to 0.
            private long continuousNotConnected;

            @Override
            public boolean dumpEnabled()
            {
                boolean connected = zookeeper.isConnected();
                if (connected)
                {
                    continuousNotConnected = 0;
                }
                else
                {
                    continuousNotConnected++;
                }
                // Connected gives 0, so dumping is allowed; the first disconnected check gives 1,
                // still allowed; the second gives 2 and stops dumping until a reconnect resets it.
                // Forced offline always refuses.
                return !forceOffline && continuousNotConnected <= 1;
            }
        }, configurations, dumpFile, runMode);
        startConfigLocalDumper(configDumper);
        // The offline configuration reads through the same dumper that writes the file.
        offlineConfig = new OfflineConfig(configDumper);
    }

    private void startConfigLocalDumper(ConfigLocalDumper configDumper)
    {
        LoopTaskRunnable loopDumperTask = new LoopTaskRunnable(configDumper, DUMP_START,
                DUMP_INTERVAL);
        Thread dumperThread = new Thread(loopDumperTask, "pyxis-config-local-dumper");
        dumperThread.setDaemon(true);
        dumperThread.start();
    }

    private void ensurePathExistence(String[] paths)
    {
        try
        {
            for (String path : paths)
            {
                // Strips one trailing slash but keeps the root, so "/config/" becomes "/config"
                // and "/" stays "/".
                if (path != null && !"/".equals(path) && path.endsWith("/"))
                {
                    path = path.substring(0, path.length() - 1);
                }
                zookeeper.ensurePath(path);
            }
        }
        catch (Exception e)
        {
            // The loop sits inside the try, so the first failing path skips the remaining ones.
            logger.warn("Ensure zookeeper path[" + MiscUtil.join(paths, ',')
                    + "]'s existence failed, ignore it.");
        }
    }

    /**
     * Config change support.
     */
    abstract class ConfigChangeSupport
    {
        /**
         * Reloads nodePath only if its timestamp child exists and is newer: with a stored value of
         * 100, a node value of 100 is skipped and 101 reloads. A missing stored value always
         * reloads.
         */
        protected void checkConfigChanged(boolean notified, String key, String nodePath,
                String tsPath) throws Exception
        {
            if (zookeeper.exists(tsPath, false) != null)
            {
                Long timestamp = MiscUtil.getLong(zookeeper.getData(tsPath, false, null));
                Long timestamp_ = timestamps.get(nodePath);
                if (timestamp_ == null || timestamp > timestamp_)
                {
                    byte[] data = zookeeper.getData(nodePath, false, null);
                    String value = MiscUtil.getOriginalString(data);
                    // The cache entry may have been removed meanwhile; putIfAbsent makes racing
                    // threads share one Reference.
                    Reference<String> reference = configurations.get(nodePath);
                    if (reference == null)
                    {
                        reference = new Reference<String>(null);
                        Reference<String> _reference = configurations.putIfAbsent(nodePath,
                                reference);
                        if (_reference != null)
                        {
                            reference = _reference;
                        }
                    }
                    // Taking old related values, setting the new value and comparing happen under
                    // the Reference lock, so they form one step against the other change route.
                    synchronized (reference)
                    {
                        String parent = MiscUtil.getPath(nodePath);
                        // Snapshot taken before the set, so the comparison sees the old values.
                        Map<String, String> relatedKeysOldValues = getRelatedKeysValues(parent, key);
                        reference.set(value);
                        decideIfRelatedKeysChanged(parent, relatedKeysOldValues, notified);
                    }
                    // Recorded only after the update, so a failure above leaves the old timestamp
                    // and the next check retries.
                    timestamps.put(nodePath, timestamp);
                }
            }
        }

        /**
         * Acts only when a non-null value was cached. Removing the entry makes the next lookup
         * fetch again, from ZooKeeper or offline.
         */
        protected void handleConfigRemoved(boolean notified, String key, String nodePath)
        {
            String parent = MiscUtil.getPath(nodePath);
            Map<String, String> relatedKeysOldValues = getRelatedKeysValues(parent, key);
            Reference<String> reference = configurations.get(nodePath);
            if (reference != null && reference.get() != null)
            {
                // remove returns non-null for one caller only, so the deletion is logged and
                // reported once.
                if (configurations.remove(nodePath) != null)
                {
                    logger.info(">>>>>Config[" + key + "] is deleted.");
                    decideIfRelatedKeysChanged(parent, relatedKeysOldValues, notified);
                }
            }
        }

        /**
         * relationMappings is kept by the superclass. Each related key is resolved with the full
         * prefix order, so a change to any candidate node is seen.
         */
        private Map<String, String> getRelatedKeysValues(String parent, String key)
        {
            Set<String> relatedKeys = relationMappings.get(key);
            Map<String, String> relatedKeysValues = new HashMap<String, String>();
            if (relatedKeys != null && !relatedKeys.isEmpty())
            {
                for (String relatedKey : relatedKeys)
                {
                    relatedKeysValues.put(relatedKey, getProperty_(parent, relatedKey));
                }
            }
            return relatedKeysValues;
        }

        private void decideIfRelatedKeysChanged(String parent,
                Map<String, String> relatedKeysOldValues, boolean notified)
        {
            if (relatedKeysOldValues != null && !relatedKeysOldValues.isEmpty())
            {
                for (String relatedKey : relatedKeysOldValues.keySet())
                {
                    String newValue = getProperty_(parent, relatedKey);
                    // Only related keys whose resolved value actually differs reach handleChange;
                    // the path passed is parent plus the related key.
                    if (!MiscUtil.configEquals(newValue, relatedKeysOldValues.get(relatedKey)))
                    {
                        String finalVal = MiscUtil.getFinalString(newValue);
                        // "Notified" marks the watcher route and "Sync" the polling route.
                        MiscUtil.logconfig((notified ? "Notified" : "Sync"), CONFIG_SOURCE_ZOOKEEPER, relatedKey,
                                finalVal, runMode, MiscUtil.isSecret(newValue));
                        handleChange(relatedKey, parent + relatedKey, finalVal);
                    }
                }
            }
        }
    }

    /**
     * Config change watcher.
     */
    public class ConfigChangeWatcher extends ConfigChangeSupport implements Watcher
    {
        private final String key;

        private final String nodePath;

        private final String tsPath;

        public ConfigChangeWatcher(String key, String nodePath, String tsPath)
        {
            this.key = key;
            this.nodePath = nodePath;
            this.tsPath = tsPath;
        }

        @Override
        public void process(WatchedEvent event)
        {
            try
            {
                // Other event types change nothing here and only lead to re-arming below.
                if (event.getType() == Event.EventType.NodeDataChanged)
                {
                    checkConfigChanged(true, key, nodePath, tsPath);
                }
                else if (event.getType() == Event.EventType.NodeDeleted)
                {
                    // Lock on the same Reference the checker uses, so removal does not interleave
                    // with a reload.
                    Reference<String> reference = configurations.get(nodePath);
                    if (reference != null)
                    {
                        synchronized (reference)
                        {
                            handleConfigRemoved(true, key, nodePath);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                logger.warn("Invoke config[" + key + "]'s change watcher failed.", e);
            }
            finally
            {
                try
                {
                    // ZooKeeper watches fire once, so the watcher is set again in finally, even
                    // after a failure, to keep receiving events.
                    zookeeper.exists(nodePath, this);
                }
                catch (Exception e)
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Config change checker.
     */
    class ConfigChangeChecker extends ConfigChangeSupport implements Runnable
    {
        private static final long CHECK_INTERVAL = 1000 * 30;

        /**
         * Starts at 0, so the first loop pass checks right away.
         */
        private long lastCheckTime;

        private int continuousErrors;

        @Override
        public void run()
        {
            while (!Thread.currentThread().isInterrupted())
            {
                try
                {
                    long currentTime = System.currentTimeMillis();
                    try
                    {
                        if (currentTime - lastCheckTime > CHECK_INTERVAL)
                        {
                            // Iterates over a copy of the keys because entries may be added or
                            // removed during the pass.
                            Set<String> nodePathSet = new HashSet<String>(configurations.keySet());
                            for (String nodePath : nodePathSet)
                            {
                                Reference<String> reference = configurations.get(nodePath);
                                if (reference == null)
                                {
                                    continue;
                                }
                                // Paths are skipped while disconnected, yet lastCheckTime still
                                // advances, so they wait for the next interval.
                                if (zookeeper.isConnected())
                                {
                                    synchronized (reference)
                                    {
                                        // Recovers the lookup key from the last node name for
                                        // logging and related-key lookups.
                                        String key = MiscUtil.unnormalizeLastNodeName(nodePath);
                                        String tsPath = nodePath + PATH_SLASH_TIMESTAMP;
                                        // Also re-arms the watcher, so a watch lost to a failure
                                        // is restored on the next pass.
                                        Stat stat = zookeeper.exists(nodePath, retrieveChangeWatcher(key,nodePath, tsPath));
                                        if (stat != null)
                                        {
                                            checkConfigChanged(false, key, nodePath, tsPath);
                                        }
                                        else
                                        {
                                            handleConfigRemoved(false, key, nodePath);
                                        }
                                    }
                                }
                            }
                            lastCheckTime = currentTime;
                        }
                        else
                        {
                            // Waits CHECK_INTERVAL / 6 = 5 seconds before checking the elapsed
                            // time again.
                            Thread.sleep(CHECK_INTERVAL / 6);
                        }
                        // Any pass that completes without an exception resets the error streak.
                        continuousErrors = 0;
                    }
                    catch (Exception e)
                    {
                        if (e instanceof InterruptedException)
                        {
                            // Rethrown so the outer handler ends the loop instead of counting it
                            // as an error.
                            throw (InterruptedException) e;
                        }
                        continuousErrors++;
                        // From the third consecutive failure, the thread sleeps 20 seconds and
                        // starts a fresh streak.
                        if (continuousErrors > 2)
                        {
                            logger.warn("Invoke config change checker failed, and it happend more than 2 times continuously, so sleep 20 senconds to check again.", e);
                            Thread.sleep(20000L);
                            continuousErrors = 0;
                            continue;
                        }
                        logger.warn("Invoke config change checker failed.", e);
                    }
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag, so the while condition ends the loop.
                    Thread.currentThread().interrupt();
                    logger.info(ConfigChangeChecker.class.getSimpleName() + " is interrupted.");
                }
            }
            logger.info(ConfigChangeChecker.class.getSimpleName() + " is terminated.");
        }
    }

    /**
     * Shown only in forced offline mode; prints a banner to stderr saying that configuration is
     * read from the local backup file.
     */
    private void printForceOfflineWarning()
    {
        System.err
                .println("*************************************************************************************************************************************");
        System.err
                .println("*************************************************************************************************************************************");
        System.err
                .println("*********************** 请注意: 您已开启配置'强制离线模式'(-Dpyxis.offline.force=true)，pyxis将从本地备份文件中读取配置. *************************");
        System.err
                .println("*************************************************************************************************************************************");
        System.err
                .println("*************************************************************************************************************************************");
    }
}
