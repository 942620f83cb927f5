/*
 * Gates this bundle's start on a license check. start asks mayStart, which looks for an
 * OsgiLicenseControl service registered by the system bundle (ID 0) and asks it whether this
 * bundle's package name is allowed. If it is, the base activator's start runs and then the
 * subclass's doStart. If not, the refusal is logged and a synchronous listener stops and
 * uninstalls the bundle once its STARTED event arrives. stop tears down only when the licensed
 * path ran.
 */
package com.norvatro.osgi;

import com.norvatro.license.OsgiLicenseControl;
import com.norvatro.osgi.services.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.SynchronousBundleListener;

public abstract class AbstractLicenseAwareBundleActivator extends AbstractBundleActivator {

	private static final Logger logger = Logger.getLogger(AbstractLicenseAwareBundleActivator.class);

	/**
	 * Set only on the licensed path; stop returns early while this is false.
	 */
	private boolean started = false;

	@Override
	public final void start(final BundleContext context) throws Exception {
		if (!mayStart(context)) {
			logger.info("Bundle " + context.getBundle().getSymbolicName() + " not started due to license. " + "Plugin identifier '" + getLicenseIdentifier() + "' is needed.");

			// Stopping is left to the STARTED event rather than done here, while start is still
			// running.
			final SynchronousBundleListener stopper = new SynchronousBundleListener() {
				@Override
				public void bundleChanged(final BundleEvent event) {
					final Bundle bundle = event.getBundle();
					// Events for any other bundle, or of any other type, are ignored.
					if (bundle.equals(context.getBundle()) && event.getType() == BundleEvent.STARTED) {
						try {
							bundle.stop();
							bundle.uninstall();
						} catch (final BundleException e) {
							// bundleChanged cannot throw checked exceptions, so the
							// BundleException is wrapped.
							throw new RuntimeException("Could not stop bundle '" + bundle.getSymbolicName() + "'.", e);
						}
					}
				}
			};
			context.addBundleListener(stopper);
		} else {
			started = true;
			// Base start runs first so that the context, the locator entries and the log tracker
			// exist before the subclass code runs.
			super.start(context);
			doStart();
		}
	}

	/**
	 * Subclass hook, called only after the license check passed and the base start finished.
	 */
	protected abstract void doStart() throws Exception;

	@Override
	public final void stop(final BundleContext context) throws Exception {
		if (!started) {
			return;
		}
		// Runs before super.stop, while the context and this bundle's registrations are still in
		// place.
		doStop();
		super.stop(context);
	}

	protected void doStop() throws Exception {
	}

	private final boolean mayStart(final BundleContext context) throws InvalidSyntaxException {
		// Try to get license control from system (bundle ID 0)
		final ServiceReference[] srs = context.getServiceReferences(OsgiLicenseControl.class.getName(), null);
		// getServiceReferences returns null when no matching service is registered, so the bundle
		// is refused.
		if (srs == null) {
			return false;
		}
		for (ServiceReference sr : srs) {
			// Only a control registered by the system bundle counts; one from any other bundle is
			// skipped.
			if (sr.getBundle().getBundleId() == 0) {
				final OsgiLicenseControl control = (OsgiLicenseControl) context.getService(sr);
				if (control.isPluginAllowed(getLicenseIdentifier())) {

					return true;
				}
			}
		}
		return false;
	}

	private String getLicenseIdentifier() {
		// The runtime class's package, so a subclass com.example.foo.Activator asks for
		// "com.example.foo".
		return getClass().getPackage().getName();
	}

}
