// Stand-in for the orion base library (com.prinerel.orion), which is not available: see README.
package com.prinerel.orion.config.intern;

import com.prinerel.orion.util.misc.Command;

/**
 * Reports the config keys put to it each time it is executed.
 */
public interface ConfigReporter extends Command {

	void putReportKey(String reportKey);
}
