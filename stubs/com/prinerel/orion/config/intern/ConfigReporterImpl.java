// Stand-in for the orion base library (com.prinerel.orion), which is not available: see README.
package com.prinerel.orion.config.intern;

import com.prinerel.orion.config.ExtConfiguration;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports each key put to it, with its current value, as a log line: the reporting service is not rebuilt.
 */
public abstract class ConfigReporterImpl implements ConfigReporter {

	private static Logger logger = LoggerFactory.getLogger(ConfigReporterImpl.class);

	private final ExtConfiguration configuration;

	private final Set<String> reportKeys = new ConcurrentSkipListSet<String>();

	public ConfigReporterImpl(ExtConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	public void putReportKey(String reportKey) {
		reportKeys.add(reportKey);
	}

	/**
	 * @return the key to report and its current value
	 */
	protected abstract String[] getConfigKeyAndValue(String reportKey);

	@Override
	public void execute() throws Exception {
		for (String reportKey : reportKeys) {
			String[] keyAndValue = getConfigKeyAndValue(reportKey);
			logger.info("Report config[" + keyAndValue[0] + "], value is [" + keyAndValue[1] + "], app["
					+ configuration.getAppName() + "], env[" + configuration.getEnvironment() + "], runMode["
					+ configuration.getRunMode() + "].");
		}
	}
}
