// Stand-in for the orion base library (com.prinerel.orion), which is not available: see README.
package com.prinerel.orion.config;

/**
 * A source of config values.
 */
public interface Configuration {

	String getProperty(String key) throws ConfigurationException;

	Configuration addChangeListener(ConfigChangeListener listener);
}
