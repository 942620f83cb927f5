/*
 * Boots an embedded OSGi framework found through ServiceLoader, with its cache under the
 * example.target directory cleaned on first init. The system bundle exports the library's log,
 * localization and licence packages, so the host and the bundles share those interfaces. It then
 * registers a stdout log service at info level and, when an argument is given, a fixed current
 * locale; it starts the preferences bundle, then starts and stops the example bundle. The finally
 * block stops the framework and waits up to ten seconds, even when a step fails.
 */
package com.norvatro.example.launcher;

import com.norvatro.osgi.localization.CurrentLocaleService;
import com.norvatro.osgi.services.log.ExtendedLogService;
import com.norvatro.stubs.StdoutLogService;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Does the host's part: starts Felix, offers the shared interfaces and services, and runs the example bundle once.
 * The first argument, if given, is the tag of the current locale.
 */
public class Launcher {

	public static void main(String[] args) throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, new File(System.getProperty("example.target"), "felix-cache").getPath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.norvatro.osgi.services.log,com.norvatro.osgi.localization,com.norvatro.license");
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext system = framework.getBundleContext();

		try {
			system.registerService(ExtendedLogService.class.getName(), new StdoutLogService(3), null);
			// An empty first argument counts as none, and then no CurrentLocaleService is
			// registered.
			if (args.length > 0 && !args[0].isEmpty()) {
				final Locale locale = Locale.forLanguageTag(args[0]);
				system.registerService(CurrentLocaleService.class.getName(), new CurrentLocaleService() {
					@Override
					public Locale getCurrentLocale() {
						return locale;
					}
				}, null);
			}
			system.installBundle(new File(System.getProperty("prefs.bundle")).toURI().toString()).start();
			Bundle example = system.installBundle(new File(System.getProperty("example.bundle")).toURI().toString());
			example.start();
			example.stop();
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
		System.out.println("Framework stopped.");
	}
}
