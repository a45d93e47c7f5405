package com.prinerel.pyxis.client;

import com.prinerel.orion.config.ConfigurationException;

/**
 * 配置中心异常类 <br/>
 */
public class PyxisException extends ConfigurationException {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 6635665651058104674L;

	/**
	 * Create a new instance of <code>PyxisException</code>.
	 * 
	 * @param message
	 */
	public PyxisException(String message) {
		super(message);
	}

	/**
	 * Create a new instance of <code>PyxisException</code>.
	 * 
	 * @param cause
	 */
	public PyxisException(Throwable cause) {
		super(cause);
	}

	/**
	 * Create a new instance of <code>PyxisException</code>.
	 * 
	 * @param message
	 * @param cause
	 */
	public PyxisException(String message, Throwable cause) {
		// Being a ConfigurationException, it is caught by handlers of that type. The typed getters
		// use this constructor to keep the parse error as cause.
		super(message, cause);
	}


}
