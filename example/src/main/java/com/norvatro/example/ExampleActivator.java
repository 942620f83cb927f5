/*
 * Runs when the example bundle starts: it registers a default messages provider as a service,
 * tracks it back out of OsgiServiceLocator and logs the greeting message filled with the bundle's
 * symbolic name. It then tracks the preferences service, stores 42 under "answer" in the system
 * preferences and logs what comes back. Each getServiceFromTracker call comes after the
 * createAndLoadTracker call for the same class.
 */
package com.norvatro.example;

import com.norvatro.osgi.AbstractBundleActivator;
import com.norvatro.osgi.localization.IMessagesProvider;
import com.norvatro.osgi.services.Logger;
import com.norvatro.osgi.services.OsgiDefaultMessagesProvider;
import com.norvatro.osgi.services.OsgiServiceLocator;
import com.norvatro.osgi.util.prefs.PreferencesHelper;

import org.osgi.framework.BundleContext;
import org.osgi.service.prefs.Preferences;
import org.osgi.service.prefs.PreferencesService;

/**
 * Registers a messages provider, reads it back, logs a greeting in the current locale and stores a preference.
 */
public class ExampleActivator extends AbstractBundleActivator {

	private static final Logger logger = Logger.getLogger(ExampleActivator.class);

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		registerService(IMessagesProvider.class, new OsgiDefaultMessagesProvider(), "MessagesProvider");
		createAndLoadTracker(IMessagesProvider.class);
		IMessagesProvider provider = OsgiServiceLocator.getServiceFromTracker(IMessagesProvider.class);
		String greeting = provider.getMessages().getString("greeting", context.getBundle().getSymbolicName());
		logger.info(greeting);

		// The launcher starts the preferences bundle before this one, so a PreferencesService is
		// already registered when this tracker is loaded.
		createAndLoadTracker(PreferencesService.class);
		Preferences preferences = OsgiServiceLocator.getServiceFromTracker(PreferencesService.class).getSystemPreferences();
		// Felix prefs 1.1.0 reads back no Base64 value that ends in "==", so the value is one that serializes to a multiple of 3 bytes.
		PreferencesHelper.putSerializedObject(preferences, "answer", 42);
		logger.info("Preference read back: " + PreferencesHelper.getDeserializedObject(preferences, "answer", null));
	}
}
