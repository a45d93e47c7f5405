/*
 * Checks that reads are reported only once config.report is true, and that noreport() stops it, by
 * capturing System.err into a buffer and searching it.
 */
package com.prinerel.pyxis.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ConfigReporterTest extends ZookeeperTestSupport {

	/**
	 * Only the start of the report line is matched, so the app, env and runMode parts do not
	 * affect the check.
	 */
	private static final String REPORT = "Report config[/HF/CONFIG/reported], value is [value]";

	/** The stand-in reporter writes each report to the log, which goes to System.err in the tests. */
	@Test
	public void reporterReportsKeysReadUntilNoreport() throws Exception {
		write("reported", "value");
		// A zero begin sleep and a short interval make the reporter run soon and often enough for
		// the polling below.
		System.setProperty("pyxis.report.beginSleep", "0");
		System.setProperty("pyxis.report.intervalSleep", "1");
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			PyxisConfig.getInstance(address).getProperty("reported");
			Thread.sleep(1500);
			assertFalse("no reporter without the settings", log.toString().contains(REPORT));

			// A new instance is needed so that config.report, set next, is read when it is built.
			PyxisConfig.clearInstance();
			System.setProperty("config.report", "true");
			PyxisConfig config = PyxisConfig.getInstance(address);
			config.getProperty("reported");
			// Waits at most 50 × 100 ms, about 5 seconds, for the first report.
			for (int i = 0; i < 50 && !log.toString().contains(REPORT); i++) {
				Thread.sleep(100);
			}
			assertTrue(log.toString().contains(REPORT));

			config.noreport();
			// The first pause lets a report already under way finish before the buffer is cleared,
			// so the second window holds only output from after noreport().
			Thread.sleep(1500);
			log.reset();
			Thread.sleep(1500);
			assertFalse("noreport() stops it", log.toString().contains(REPORT));
		} finally {
			// System.err is restored even when an assertion fails, so later tests log normally.
			System.setErr(err);
		}
	}
}
