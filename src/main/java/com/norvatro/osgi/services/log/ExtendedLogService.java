/*
 * Implemented here by LoggerTest's recorder and the launcher's stdout service, and both of them
 * treat info as log at level 3.
 */
package com.norvatro.osgi.services.log;

/**
 * Log service of the platform, tracked by {@link com.norvatro.osgi.services.Logger}. Level codes: 1 = error,
 * 2 = warning, 3 = info, 4 = debug.
 */
public interface ExtendedLogService {

	void info(String clazz, String message);

	void log(String clazz, int level, String message, Throwable t);

	boolean isDebugEnabled(String clazz);

	int getLogLevel(String clazz);
}
