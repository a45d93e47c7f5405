/*
 * Writes the current central configuration to a local properties file and keeps the last written
 * properties in memory for offline reads. The constructor loads any existing file into
 * latestProperties, so offline lookups work before the first dump. Each execute call reloads the
 * file, overlays every entry of the shared configurations map, stamps the dump time, updates
 * latestProperties and then rewrites the file with sorted keys. A DumpSwitch decides per run
 * whether anything happens; the short constructor supplies one that is always on.
 */
package com.prinerel.pyxis.client.intern;

import static com.prinerel.pyxis.client.util.Constants.INTERN_CONFIG_LAST_DUMP_TIME;
import static com.prinerel.pyxis.client.util.Constants.SECRET_PREFIX;

import com.prinerel.orion.util.misc.Command;
import com.prinerel.orion.util.misc.LockedReference;
import com.prinerel.orion.util.misc.Reference;
import com.prinerel.pyxis.client.util.MiscUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 中心配置文本存储器<br>
 * 将中心config配置定时的存储到本地的文本
 */
public class ConfigLocalDumper implements Command {
    private static Logger logger = LoggerFactory.getLogger(ConfigLocalDumper.class);

    private final String runMode;
    private final DumpSwitch dumpSwitch;
    /**
     * Keys are normalized node paths whose last segment becomes the property name; this map is
     * read on each dump, not copied.
     */
    private final Map<String, Reference<String>> configurations;
    private final String dumpFilePath;
    /**
     * Holds what OfflineConfig reads; it is replaced as a whole by the constructor and by each
     * execute, never edited in place.
     */
    private Reference<Properties> latestProperties = new LockedReference<Properties>(new Properties());

    /**
     * Checked at the start of every execute, so dumping can be switched on or off between runs
     * without rebuilding the dumper.
     */
    public static interface DumpSwitch {
        public boolean dumpEnabled();
    }

    public ConfigLocalDumper(Map<String, Reference<String>> configurations, String filePath, String runMode) {
        // Default switch that never disables dumping.
        this(new DumpSwitch() {
            public boolean dumpEnabled() {
                return true;
            }
        }, configurations, filePath, runMode);
    }

    public ConfigLocalDumper(DumpSwitch dumpSwitch, Map<String, Reference<String>> configurations, String filePath, String runMode) {
        this.dumpSwitch = dumpSwitch;
        this.configurations = configurations;
        this.dumpFilePath = filePath;
        this.runMode = runMode;
        // A missing file yields empty properties, and a read failure is only logged; in both cases
        // latestProperties has no dump time yet, so OfflineConfig reports the dump file as not
        // found.
        try {
            this.latestProperties.set(this.loadLocalDumpProperties());
        } catch (Exception e) {
            logger.warn("Load dump file[" + this.dumpFilePath + "] failed.", e);
        }
    }

    @Override
    public void execute() throws Exception {
        // When the switch is off, neither the file nor latestProperties changes.
        if (this.dumpSwitch.dumpEnabled()) {
            try {
                // Starting from the file's contents keeps entries that are not in the
                // configurations map, such as ones added by hand.
                Properties currentProps = this.loadLocalDumpProperties();
                if (this.configurations != null) {
                    for (String configPath : this.configurations.keySet()) {
                        Reference<String> reference = this.configurations.get(configPath);
                        // Only the last path segment, un-normalized, becomes the property name,
                        // e.g. "/HF/CONFIG/app/db^url" gives "db/url".
                        String configkey = MiscUtil.unnormalizeLastNodeName(configPath);
                        // A null reference value removes the property, so keys deleted centrally
                        // also vanish from the dump.
                        if (reference.get() != null) {
                            String configval = MiscUtil.unoffline(reference.get());
                            // The offline suffix is stripped, and the secret prefix is kept only
                            // in "online" run mode, e.g. "$$__pw__%%" is stored as "$$__pw" online
                            // and as "pw" in any other mode.
                            currentProps.setProperty(configkey, MiscUtil.isKeepSecretNeeded(this.runMode) ? configval : MiscUtil.unsecret(configval));
                        } else
                            currentProps.remove(configkey);
                    }
                }
                // This timestamp is what OfflineConfig checks against its validity window.
                currentProps.setProperty(INTERN_CONFIG_LAST_DUMP_TIME, String.valueOf(System.currentTimeMillis()));
                // latestProperties is updated before the file is written, so offline reads see the
                // new values even if the write then fails.
                this.latestProperties.set(currentProps);
                // A failure here is caught below and only logged, so execute itself does not throw
                // it.
                this.dumpProperties(currentProps);
            } catch (Exception e) {
                logger.warn("Dump centeral config to file[" + this.dumpFilePath + "] failed.", e);
            }
        }
    }

    private void dumpProperties(Properties properties) throws Exception {
        // A copy whose keys() hands back keys sorted by natural order; the copy, not the caller's
        // properties, is what gets stored.
        Properties tmpProps = new Properties() {
            public synchronized Enumeration<Object> keys() {
                return Collections.enumeration(new TreeSet<Object>(super.keySet()));
            }
        };
        tmpProps.putAll(properties);
        OutputStream outstream = null;
        try {
            // The parent directory is the path up to the last '/', e.g.
            // "/data/dump/app.properties" gives "/data/dump", created with any missing ancestors.
            File dumpFileDir = new File(this.dumpFilePath.substring(0, this.dumpFilePath.lastIndexOf('/')));
            if (!dumpFileDir.exists())
                dumpFileDir.mkdirs();
            outstream = new FileOutputStream(this.dumpFilePath);
            // The header comment warns that the secret prefix marks secret values and must stay in
            // the file.
            String comments = "This is pyxis' local dump file, used to support offline mode.\n" + "[*****]Don't remove '" + SECRET_PREFIX + "' prefix, it's secret config's marker!";
            tmpProps.store(outstream, comments);
        } finally {
            if (outstream != null)
                try {
                    outstream.close();
                } catch (IOException e) {
                    logger.warn("Close config local dump file[" + this.dumpFilePath + "] failed.", e);
                }
        }
    }

    /**
     * Returns empty properties when the file does not exist; read errors propagate to the caller.
     */
    private Properties loadLocalDumpProperties() throws Exception {
        Properties properties = new Properties();
        InputStream inputStream = null;
        try {
            File dumpFile = new File(this.dumpFilePath);
            // Only an existing file is opened, so a first run starts from an empty set.
            if (dumpFile.exists()) {
                inputStream = new FileInputStream(dumpFile);
                properties.load(inputStream);
            }
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.warn("Close config local dump file[" + this.dumpFilePath + "] failed.", e);
                }
        }
        return properties;
    }

    /**
     * Returns the set most recently loaded or dumped.
     */
    public Properties getLatestProperties() {
        return this.latestProperties.get();
    }

    public String getDumpFilePath() {
        return this.dumpFilePath;
    }
}
