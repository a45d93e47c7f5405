// Stand-in for the orion base library (com.prinerel.orion), which is not available: see README.
package com.prinerel.orion.config.intern;

/**
 * A configuration whose reporting can be stopped.
 */
public interface Reportable {

	void noreport();
}
