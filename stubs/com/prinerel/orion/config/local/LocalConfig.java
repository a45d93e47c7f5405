// Stand-in for the orion base library (com.prinerel.orion), which is not available: see README.
package com.prinerel.orion.config.local;

import com.prinerel.orion.config.ConfigChangeListener;
import com.prinerel.orion.config.Configuration;
import com.prinerel.orion.config.ConfigurationException;
import com.prinerel.orion.config.ExtConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The local configuration, a JVM system property first, then
 * {@code config.properties} on the class path.
 */
public class LocalConfig implements ExtConfiguration {

	private static final LocalConfig instance = new LocalConfig();

	private final Properties properties = new Properties();

	private LocalConfig() {
		try (InputStream in = LocalConfig.class.getClassLoader().getResourceAsStream("config.properties")) {
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			throw new ConfigurationException("Load local config.properties failed.", e);
		}
	}

	public static LocalConfig getInstance() {
		return instance;
	}

	@Override
	public String getProperty(String key) throws ConfigurationException {
		return System.getProperty(key, properties.getProperty(key));
	}

	@Override
	public String getEnvironment() throws ConfigurationException {
		return getProperty("app.env");
	}

	@Override
	public String getRunMode() throws ConfigurationException {
		return getProperty("app.runmode");
	}

	@Override
	public String getAppName() throws ConfigurationException {
		return getProperty("app.name");
	}

	@Override
	public Configuration addChangeListener(ConfigChangeListener listener) {
		throw new UnsupportedOperationException(LocalConfig.class.getSimpleName() + " not support 'addChangeListener' method.");
	}
}
