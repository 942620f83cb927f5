/*
 * Drives a TestActivator bundle through the embedded Felix of FelixTest and checks the library's
 * activator from the outside: its entry in the static locator, the services it registers as the
 * system bundle sees them, the trackers that feed OsgiServiceLocator, teardown on stop, and the
 * current locale used for messages. Each test starts a fresh bundle, and AfterEach uninstalls it
 * unless it is already uninstalled.
 */
package com.norvatro.osgi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatro.osgi.localization.CurrentLocaleService;
import com.norvatro.osgi.services.OsgiDefaultMessages;
import com.norvatro.osgi.services.OsgiServiceLocator;
import com.norvatro.osgi.testbundle.TestActivator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The activator's jobs in a bundle that Felix starts and stops: lifecycle, registration, tracking, current locale.
 */
class AbstractBundleActivatorTest extends FelixTest {

    private Bundle bundle;

    @AfterEach
    void uninstall() throws Exception {
        // Calling uninstall on an already uninstalled bundle throws IllegalStateException in OSGi.
        if (bundle.getState() != Bundle.UNINSTALLED) {
            bundle.uninstall();
        }
    }

    @Test
    void startLoadsTheActivatorAndStopCleansUp() throws Exception {
        bundle = startBundle(TestActivator.class);
        final AbstractBundleActivator activator = activator();
        // Compared by name because the bundle defines its own copy of the class from its jar, so
        // the Class objects differ.
        assertEquals(TestActivator.class.getName(), activator.getClass().getName());
        // The same activator is also filed under BundleActivator, so both keys point at one
        // object.
        assertSame(activator, OsgiServiceLocator.getService(BundleActivator.class));
        assertSame(bundle.getBundleContext(), activator.getBundleContext());

        activator.registerService(Runnable.class, () -> { });
        final ServiceTracker tracker = activator.createTracker(Runnable.class);
        final OsgiServiceLocator locator = OsgiServiceLocator.getInstance();
        // Felix removes a stopped bundle's services too, but only after the activator's stop has cleared the context.
        final List<Object> contextsAtUnregistering = new ArrayList<>();
        // Filtered on objectClass so that only the Runnable is counted; exactly one non-null entry
        // means it was unregistered once, while the activator still held its context.
        system.addServiceListener(event -> {
            if (event.getType() == ServiceEvent.UNREGISTERING) {
                contextsAtUnregistering.add(activator.getBundleContext());
            }
        }, "(objectClass=java.lang.Runnable)");
        bundle.stop();

        assertNull(system.getServiceReference(Runnable.class.getName()));
        assertEquals(1, contextsAtUnregistering.size());
        assertNotNull(contextsAtUnregistering.get(0));
        // ServiceTracker reports -1 when it is not open, so stop leaves the tracker closed.
        assertEquals(-1, tracker.getTrackingCount());
        // Stop replaces the static locator instance rather than only emptying it.
        assertNotSame(locator, OsgiServiceLocator.getInstance());
        assertNull(activator());
        assertNull(activator.getBundleContext());
    }

    @Test
    @SuppressWarnings({ "rawtypes", "unchecked" })
    void registersServicesSeenByOtherBundles() throws Exception {
        bundle = startBundle(TestActivator.class);
        final AbstractBundleActivator activator = activator();
        final Runnable runnable = () -> { };
        activator.registerService(Runnable.class, runnable);
        // Looked up from the system bundle, so other bundles see the registration and get the very
        // object back.
        assertSame(runnable, system.getService(system.getServiceReference(Runnable.class.getName())));

        final Hashtable<Object, Object> properties = new Hashtable<>();
        properties.put("kept", "yes");
        // The string argument becomes the SOAP.service.name property, and the given properties are
        // kept beside it.
        activator.registerService(Callable.class, () -> 1, "soapName", properties);
        final ServiceReference soap = system.getServiceReference(Callable.class.getName());
        assertEquals("soapName", soap.getProperty("SOAP.service.name"));
        assertEquals("yes", soap.getProperty("kept"));

        // The raw List cast lets a list of classes through; one registration under two interfaces
        // answers both with the same object.
        activator.registerService((List) Arrays.asList(Comparable.class, CharSequence.class), "both", null);
        assertEquals("both", system.getService(system.getServiceReference(Comparable.class.getName())));
        assertEquals("both", system.getService(system.getServiceReference(CharSequence.class.getName())));

        activator.registerServiceFactory(Collections.<Class>singletonList(Serializable.class), new ServiceFactory() {
            @Override
            public Object getService(final Bundle asking, final ServiceRegistration registration) {
                return "made for " + asking.getBundleId();
            }

            @Override
            public void ungetService(final Bundle asking, final ServiceRegistration registration, final Object service) {
            }
        });
        // The system bundle, ID 0, is the asker, so the factory builds "made for 0" for it.
        assertEquals("made for 0", system.getService(system.getServiceReference(Serializable.class.getName())));
    }

    @Test
    void tracksServicesIntoTheLocator() throws Exception {
        bundle = startBundle(TestActivator.class);
        final AbstractBundleActivator activator = activator();
        // Before a tracker is loaded for a class, getServiceFromTracker throws instead of
        // answering null; load refuses a null locator.
        assertThrows(IllegalStateException.class, () -> OsgiServiceLocator.getServiceFromTracker(Runnable.class));
        assertThrows(IllegalArgumentException.class, () -> OsgiServiceLocator.load(null));

        activator.createAndLoadTracker(Runnable.class);
        assertTrue(OsgiServiceLocator.getServicesFromTracker(Runnable.class).isEmpty());
        final Runnable first = () -> { };
        final Runnable second = () -> { };
        // first has ranking 0 and second ranking 5, so the single-service lookup below returns
        // second, the one with the higher service.ranking.
        activator.registerService(Runnable.class, first, properties(2, 0));
        activator.registerService(Runnable.class, second, properties(1, 5));
        assertSame(second, OsgiServiceLocator.getServiceFromTracker(Runnable.class));
        // Sorted on the order property, second (1) comes before first (2).
        final Comparator<ServiceReference> byOrder = Comparator.comparing(reference -> (Integer) reference.getProperty("order"));
        assertEquals(Arrays.asList(second, first), OsgiServiceLocator.getServicesFromTracker(Runnable.class, byOrder));
        assertEquals(2, OsgiServiceLocator.getServicesFromTracker(Runnable.class).size());

        // trackService files the Callable under its class in the locator: null before it is
        // registered, the callable while it is registered, null again after unregister.
        activator.trackService(Callable.class);
        assertNull(OsgiServiceLocator.getService(Callable.class));
        final Callable<Integer> callable = () -> 1;
        final ServiceRegistration registration = system.registerService(Callable.class.getName(), callable, null);
        assertSame(callable, OsgiServiceLocator.getService(Callable.class));
        registration.unregister();
        assertNull(OsgiServiceLocator.getService(Callable.class));
    }

    /**
     * order is read only by the test's comparator; service.ranking is the standard OSGi ranking
     * property.
     */
    private static Hashtable<Object, Object> properties(final int order, final int ranking) {
        final Hashtable<Object, Object> properties = new Hashtable<>();
        properties.put("order", order);
        properties.put("service.ranking", ranking);
        return properties;
    }

    @Test
    void messagesUseTheRegisteredCurrentLocale() throws Exception {
        final CurrentLocaleService french = () -> Locale.FRENCH;
        final ServiceRegistration registration = system.registerService(CurrentLocaleService.class.getName(), french, null);
        bundle = startBundle(TestActivator.class);
        // With a French CurrentLocaleService registered, the greeting comes out in French,
        // although this test never changes the JVM default locale.
        assertEquals("Bonjour Ada !", new OsgiDefaultMessages().getString("greeting", "Ada"));
        // Unregistered so that the French locale does not carry over into later tests on the
        // shared framework.
        registration.unregister();
    }
}
