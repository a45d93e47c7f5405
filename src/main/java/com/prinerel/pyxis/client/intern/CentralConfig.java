/*
 * Contract for reading a value by parent and key, and registering change listeners.
 */
package com.prinerel.pyxis.client.intern;

import com.prinerel.orion.config.ConfigChangeListener;

public interface CentralConfig {
	String getProperty(String parent, String key);

	CentralConfig addChangeListener(ConfigChangeListener listener);
}
