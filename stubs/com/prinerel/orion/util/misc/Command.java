// Stand-in for the orion base library (com.prinerel.orion), which is not available: see README.
package com.prinerel.orion.util.misc;

/**
 * A task that may be run again and again.
 */
public interface Command {

	void execute() throws Exception;
}
