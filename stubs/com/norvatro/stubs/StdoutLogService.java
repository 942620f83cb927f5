/*
 * Stand-in for the platform's log service, which this library only tracks and never provides: an ExtendedLogService
 * that writes each line to standard output with its level and class. Used by the example's launcher.
 */
package com.norvatro.stubs;

import com.norvatro.osgi.services.log.ExtendedLogService;

public class StdoutLogService implements ExtendedLogService {

	private static final String[] LEVELS = { null, "ERROR", "WARN", "INFO", "DEBUG" };

	/** The most verbose level code written: 1 error, 2 warning, 3 info, 4 debug. */
	private final int threshold;

	public StdoutLogService(int threshold) {
		this.threshold = threshold;
	}

	@Override
	public void info(String clazz, String message) {
		log(clazz, 3, message, null);
	}

	@Override
	public void log(String clazz, int level, String message, Throwable t) {
		if (level <= threshold) {
			System.out.println(LEVELS[level] + " [" + clazz + "] " + message);
			if (t != null) {
				t.printStackTrace(System.out);
			}
		}
	}

	@Override
	public boolean isDebugEnabled(String clazz) {
		return threshold >= 4;
	}

	@Override
	public int getLogLevel(String clazz) {
		return threshold;
	}
}
