/*
 * Provides named loggers that send each message to a tracked ExtendedLogService, or to
 * java.util.logging under the same name when none is tracked. The static logTracker is handed to
 * the service locator by the bundle activator's start. It fetches each added log service through
 * the activator found in the locator, appends it to the shared logServices list, and removes it
 * again on removal. Every instance writes only to the first list entry, so all loggers share one
 * target. The level methods all end in log(int, String, Throwable).
 */
package com.norvatro.osgi.services;

import com.norvatro.osgi.AbstractBundleActivator;
import com.norvatro.osgi.services.log.ExtendedLogService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Logger that writes to the first tracked {@link ExtendedLogService} and falls back to java.util.logging if none is
 * available.
 */
public class Logger {

	/**
	 * The class name becomes the logger name, used as the key for the log service and as the
	 * java.util.logging logger name.
	 */
	public static Logger getLogger(Class clazz) {
		return getLogger(clazz.getName());
	}

	public static Logger getLogger(String clazz) {
		// A new instance on every call; its only state is the name, and output targets are looked
		// up per call.
		return new Logger(clazz);

	}

	private final String clazz;

	private Logger(String clazz) {
		this.clazz = clazz;
	}

	/**
	 * Shared by all Logger instances and filled by logTracker on framework threads, hence synchronized. Only the first
	 * entry is used for output.
	 */
	private static List<ExtendedLogService> logServices = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Relies on the AbstractBundleActivator being in the locator. The activator's start loads
	 * itself there before it tracks ExtendedLogService, so the lookup below finds it.
	 */
	public static final ServiceTrackerCustomizer logTracker = new ServiceTrackerCustomizer() {

		@Override
		public Object addingService(ServiceReference reference) {
			// get the o3 bundle activator
			AbstractBundleActivator activator = OsgiServiceLocator.getService(AbstractBundleActivator.class);

			// Fetching the service raises its use count. Returning it makes it the tracked object
			// that removedService later receives.
			ExtendedLogService service = activator.getService(reference);
			service.info(null, "Found this log service for bundle " + activator.getBundleContext().getBundle().getSymbolicName());
			// Appended at the end, so the log service found first stays the output until it is
			// removed.
			logServices.add(service);

			return service;
			
		}

		@Override
		public void modifiedService(ServiceReference reference, Object service) {

		}

		@Override
		public void removedService(ServiceReference reference, Object service) {
			// get the o3 bundle activator
			AbstractBundleActivator activator = OsgiServiceLocator.getService(AbstractBundleActivator.class);
			// If the activator or its context can't be reached, a generic line is printed and
			// ungetService is skipped. The list entry is still removed below.
			if (activator == null || activator.getBundleContext() == null || activator.getBundleContext().getBundle() == null) {

				System.out.println("Log Service is removed for bundle [unknown bundle]");
			} else {
				System.out.println("Log Service is removed for bundle " + activator.getBundleContext().getBundle().getSymbolicName());
				// Releases the use count that addingService raised.
				activator.getBundleContext().ungetService(reference);
			}
			// Removed by equality with the object addingService returned; the next entry, if any,
			// becomes the output.
			logServices.remove(service);
		}
		
	};

	// for internal use
	public void log(int level, String message, Throwable t) {
		// Read on every call, so a change of log service takes effect without re-creating loggers.
		ExtendedLogService ls = getLogService();
		if (ls != null) {
			ls.log(clazz, level, message, t);
		} else {
			// no log service tracked, fall back to java.util.logging
			getJavaLogger().log(switchLogLevel(level), message, t);
		}

	}

	private ExtendedLogService getLogService() {
		// Locks the synchronized list itself so that isEmpty and get(0) form one step against a
		// concurrent removal.
		synchronized (logServices) {
			if (logServices.isEmpty()) {
				return null;
			}

			return logServices.get(0);
		}
	}

	/**
	 * Used only on the fallback path. For example, LOG_DEBUG becomes FINE, and an unknown code
	 * throws here, while a tracked service receives the code unchanged.
	 */
	private Level switchLogLevel(int level) {
		switch (level) {
		case LogService.LOG_ERROR:
			return Level.SEVERE;
		case LogService.LOG_WARNING:
			return Level.WARNING;
		case LogService.LOG_INFO:
			return Level.INFO;
		case LogService.LOG_DEBUG:
			return Level.FINE;
		default:
			throw new IllegalArgumentException("The " + level + " level is not valid.");
		}
	}

	/**
	 * Reverse mapping for getLogLevel: FINER, FINEST, ALL and CONFIG collapse to LOG_DEBUG, and
	 * OFF maps to LOG_INFO.
	 */
	private int switchLogLevel(Level level) {
		if (level == Level.FINE || level == Level.FINER || level == Level.FINEST || level == Level.ALL || level == Level.CONFIG) {
			return LogService.LOG_DEBUG;
		}

		if (level == Level.SEVERE) {
			return LogService.LOG_ERROR;
		}

		if (level == Level.INFO || level == Level.OFF) {
			return LogService.LOG_INFO;
		}

		if (level == Level.WARNING) {
			return LogService.LOG_WARNING;
		}

		throw new IllegalArgumentException("The " + level + " level is not valid.");
	}

	public void debug(Object log) {
		debug(log, null);
	}

	public void debug(Object log, Throwable t) {
		// A null message object throws NullPointerException at toString.
		log(LogService.LOG_DEBUG, log.toString(), t);
	}

	public void debug(Throwable t) {
		// Uses the throwable's own message as the text and passes the throwable along for its
		// stack trace.
		debug(t.getMessage(), t);
	}

	public void error(Object log) {
		error(log, null);
	}

	public void error(Object log, Throwable t) {
		log(LogService.LOG_ERROR, log.toString(), t);
	}

	public void error(Throwable t) {
		error(t.getMessage(), t);
	}

	public void info(Object log) {
		info(log, null);
	}

	public void info(Object log, Throwable t) {
		log(LogService.LOG_INFO, log.toString(), t);
	}

	public void info(Throwable t) {
		info(t.getMessage(), t);
	}

	/**
	 * With a service, the check is made per logger name. Otherwise FINE is tested, matching the
	 * FINE that LOG_DEBUG maps to.
	 */
	public boolean isDebugEnabled() {
		// check if log service is defined
		ExtendedLogService ls = getLogService();
		if (ls != null) {
			return ls.isDebugEnabled(clazz);
		} else {
			return getJavaLogger().isLoggable(Level.FINE);
		}

	}

	public boolean isWarnEnabled() {
		// check if log service is defined
		ExtendedLogService ls = getLogService();
		if (ls != null) {
			// Assumes a higher code is more verbose: warnings are on at LOG_WARNING or above.
			return ls.getLogLevel(clazz) >= LogService.LOG_WARNING;
		} else {
			return getJavaLogger().isLoggable(Level.WARNING);
		}
	}

	private java.util.logging.Logger getJavaLogger() {
		// java.util.logging returns the same logger for the same name, so looking it up on each
		// call stays consistent.
		return java.util.logging.Logger.getLogger(clazz);
	}

	public void warn(Object log) {
		warn(log, null);
	}

	public void warn(Object log, Throwable t) {
		log(LogService.LOG_WARNING, log.toString(), t);
	}

	public void warn(Throwable t) {
		warn(t.getMessage(), t);
	}

	public void log(int level, String log) {
		log(level, log, null);
	}

	public void log(ServiceReference reference, int level, String message) {
		// Both ServiceReference variants always throw.
		throw new UnsupportedOperationException("Use log methods without service reference.");

	}

	public void log(ServiceReference reference, int level, String message, Throwable t) {
		throw new UnsupportedOperationException("Use log methods without service reference.");
	}

	/**
	 * Returns an OSGi level code, taken from the service or derived from java.util.logging.
	 */
	public int getLogLevel() {
		ExtendedLogService ls = getLogService();
		if (ls != null) {
			return ls.getLogLevel(clazz);
		}

		// Without a level of its own, the logger uses its nearest parent's, as java.util.logging does.
		java.util.logging.Logger javaLogger = getJavaLogger();
		while (javaLogger.getLevel() == null && javaLogger.getParent() != null) {
			javaLogger = javaLogger.getParent();
		}
		// Example: logger "a.b" with no level of its own and a root logger at INFO gives LOG_INFO.
		return switchLogLevel(javaLogger.getLevel());
	}
}
