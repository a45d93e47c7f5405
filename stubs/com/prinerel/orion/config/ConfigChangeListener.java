// Stand-in for the orion base library (com.prinerel.orion), which is not available: see README.
package com.prinerel.orion.config;

/**
 * Told of each changed config.
 */
public interface ConfigChangeListener {

	void onChange(String key, String path, String newVal);
}
