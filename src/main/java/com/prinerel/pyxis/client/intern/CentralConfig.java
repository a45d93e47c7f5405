package com.prinerel.pyxis.client.intern;

import com.prinerel.orion.config.ConfigChangeListener;

public interface CentralConfig {
	String getProperty(String key, String defaultVal);

	CentralConfig addChangeListener(ConfigChangeListener listener);
}
