// Stand-in for the orion base library (com.prinerel.orion), which is not available: see README.
package com.prinerel.orion.config;

/**
 * The configuration error, unchecked.
 */
public class ConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
