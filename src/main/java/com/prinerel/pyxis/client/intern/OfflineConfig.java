/*
 * Serves configuration reads from the dumper's latest properties, when the central source is not
 * used. A read succeeds only if those properties carry a dump time no older than
 * DUMP_PERIOD_VALIDITY; otherwise it throws. Values come back with the offline suffix added, and
 * change listeners are not supported.
 */
package com.prinerel.pyxis.client.intern;

import static com.prinerel.pyxis.client.util.Constants.DUMP_PERIOD_VALIDITY;
import static com.prinerel.pyxis.client.util.Constants.INTERN_CONFIG_LAST_DUMP_TIME;

import com.prinerel.orion.config.ConfigChangeListener;
import com.prinerel.orion.config.Configuration;
import com.prinerel.orion.config.ConfigurationException;
import com.prinerel.pyxis.client.PyxisException;
import com.prinerel.pyxis.client.util.MiscUtil;

import java.util.Properties;

public class OfflineConfig implements Configuration {
	private final ConfigLocalDumper configDumper;

	public OfflineConfig(ConfigLocalDumper configDumper) {
		this.configDumper = configDumper;
	}

	@Override
	public String getProperty(String key) throws ConfigurationException {
		Properties latestProperties = this.configDumper.getLatestProperties();
		String lastDumpTime = latestProperties.getProperty(INTERN_CONFIG_LAST_DUMP_TIME);
		// No dump time means nothing was loaded or dumped yet, whatever other keys exist.
		if (lastDumpTime == null) {
			throw new PyxisException("Get config[" + key + "] in offline mode failed, cause: dump file not found.");
		} else if ((System.currentTimeMillis() - Long.parseLong(lastDumpTime)) > DUMP_PERIOD_VALIDITY) {
			throw new PyxisException("Get config[" + key + "] in offline mode failed, cause: dump file is expired, " +
					"last_dump_time[" + lastDumpTime + "], maybe you can determine to change it manually to fresher " +
					"time in dump file[" + this.configDumper.getDumpFilePath() + "].");
		}
		// The suffix tags the value as read offline; a missing key gives null, since offline
		// passes null through.
		return MiscUtil.offline(latestProperties.getProperty(key));
	}

	@Override
	public Configuration addChangeListener(ConfigChangeListener listener) {
		// Offline values never change here, so registering a listener is refused outright.
		throw new UnsupportedOperationException(OfflineConfig.class.getSimpleName() + " not support 'addChangeListener' method.");
	}
}
