// Stand-in for the orion base library (com.prinerel.orion), which is not available: see README.
package com.prinerel.orion.config;

/**
 * A configuration that knows the application it serves.
 */
public interface ExtConfiguration extends Configuration {

	String getEnvironment() throws ConfigurationException;

	String getRunMode() throws ConfigurationException;

	String getAppName() throws ConfigurationException;
}
