/*
 * Keeps one shared locator instance, created in the static initializer and replaceable through
 * load, and connects OSGi service tracking to the inherited lookup store. trackService opens a
 * ServiceTracker whose Customizer fetches each added service through the bundle context of the
 * AbstractBundleActivator stored in the locator. It also keeps the locator entry for that class
 * pointing at a service that is still tracked. The tracker-based getters first look up a
 * ServiceTracker stored under the service's class name, which loadServiceTracker puts there. The
 * activator's stop calls closeTrackers and then loads a new locator.
 */
package com.norvatro.osgi.services;

import com.norvatro.osgi.AbstractBundleActivator;
import com.norvatro.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class OsgiServiceLocator extends ServiceLocator {

    /**
     * Read by every static getter and assigned only through load.
     */
    private static OsgiServiceLocator instance;

    static {
        // Gives getInstance a locator before any activator has started.
        load(new OsgiServiceLocator());
    }

    public static void load(final OsgiServiceLocator locator) {
        if (locator == null) {
            throw new IllegalArgumentException("locator may not be null");
        }
        // The replaced instance's trackers are not closed here; the activator's stop calls
        // closeTrackers before it loads a new locator.
        instance = locator;
    }

    public static OsgiServiceLocator getInstance() {
        return instance;
    }

    public <ServiceType> void loadService(final Class<ServiceType> classKey, final Class<?> subClazzKey,
            final ServiceType service) {

        // The sub key is the class name string. For example, a tracker for Foo is stored under
        // ServiceTracker.class with Foo's full name, which is what getServiceFromTracker looks up.
        loadService(classKey, subClazzKey.getName(), service);
    }

    public <ServiceType> void loadServiceTracker(final ServiceTracker tracker, final Class<ServiceType> serviceClass) {
        loadService(ServiceTracker.class, serviceClass, tracker);
    }

    public <ServiceType> void trackService(final BundleContext context, final Class<ServiceType> classKey) {
        trackService(context, classKey, null);
    }

    public <ServiceType> void trackService(final BundleContext context, final Class<ServiceType> classKey,
            final ServiceTrackerCustomizer customizer) {

        // Wraps the caller's customizer so that the locator entry is updated before any delegate
        // runs.
        final Customizer<ServiceType> locatorCustomizer = new Customizer<>(classKey, customizer);

        createTracker(context, classKey, locatorCustomizer);
    }

    /**
     * Closes only the trackers this instance opened; trackers made by the activator's
     * createTracker are closed by the activator itself.
     */
    public void closeTrackers() {
        for (final ServiceTracker tracker : serviceTrackers) {
            tracker.close();
        }

        serviceTrackers.clear();
    }

    private class Customizer<ServiceType> implements ServiceTrackerCustomizer {

        private final Class<ServiceType> classKey;
        private final ServiceTrackerCustomizer delegate;
        /** The services fetched in addingService, by reference, to release them and to refill the locator entry. */
        private final Map<ServiceReference, Object> services = Collections.synchronizedMap(new LinkedHashMap<ServiceReference, Object>());

        private Customizer(final Class<ServiceType> classKey, final ServiceTrackerCustomizer delegate) {
            this.classKey = classKey;
            this.delegate = delegate;
        }

        @Override
        public Object addingService(final ServiceReference reference) {
            // Needs the activator loaded under AbstractBundleActivator.class with no sub key,
            // which the activator's start does before tracking anything.
            final BundleContext context = ((AbstractBundleActivator) lookupService(AbstractBundleActivator.class, null)).getBundleContext();
            final Object service = context.getService(reference);
            // Kept so that removedService can release the service and pick another one to take
            // over.
            services.put(reference, service);

            // The cast throws ClassCastException if the tracked object is not an instance of
            // classKey.
            loadService(classKey, classKey.cast(service));

            if (delegate == null) {
                return service;
            }

            // The delegate's return value becomes the tracked object; if it returns null,
            // ServiceTracker does not track the service.
            return delegate.addingService(reference);
        }

        @Override
        public void modifiedService(final ServiceReference reference, final Object service) {

            // Property changes leave the locator entry as it is.
            if (delegate != null) {
                delegate.modifiedService(reference, service);
            }
        }

        @Override
        public void removedService(final ServiceReference reference, final Object service) {

            // Releases the fetch of addingService. Another service still tracked for the class takes the entry;
            // with none left it is unloaded.
            ((AbstractBundleActivator) lookupService(AbstractBundleActivator.class, null)).getBundleContext().ungetService(reference);
            // Locking the map makes the removal, the empty check and the read one step against a
            // concurrent addingService. Insertion order decides the replacement: after A and then
            // B were added, removing A loads B, and removing B then unloads the class.
            synchronized (services) {
                services.remove(reference);
                if (services.isEmpty()) {
                    unloadService(classKey);
                } else {
                    loadService(classKey, classKey.cast(services.values().iterator().next()));
                }
            }

            if (delegate != null) {
                delegate.removedService(reference, service);
            }
        }

    }

    /**
     * Instance state, so a locator replaced through load keeps its own list.
     */
    private List<ServiceTracker> serviceTrackers = new LinkedList<>();

    private ServiceTracker createTracker(final BundleContext context, final Class<? extends Object> clazz, final ServiceTrackerCustomizer customizer) {
        final ServiceTracker tracker = new ServiceTracker(context, clazz.getName(), customizer);
        serviceTrackers.add(tracker);
        tracker.open();
        return tracker;
    }

    public static <ServiceType> ServiceType getService(final Class<ServiceType> classKey) {
        // Unchecked cast; a type mismatch surfaces only at the caller's assignment.
        return (ServiceType) instance.lookupService(classKey, null);
    }

    public static <ServiceType> ServiceType getService(final Class<ServiceType> classKey, final String key) {
        return (ServiceType) instance.lookupService(classKey, key);
    }

    public static <ServiceType> ServiceType getServiceFromTracker(final Class<ServiceType> classKey) {
        // Looked up under the class name, the same key that loadServiceTracker uses.
        final ServiceTracker st = getService(ServiceTracker.class, classKey.getName());
        if (st == null) {
            throw new IllegalStateException("No ServiceTracker registered for " + classKey.getName());
        }

        // ServiceTracker.getService returns null when the tracker currently holds no service.
        return (ServiceType) st.getService();
    }

    public static <ServiceType> List<ServiceType> getServicesFromTracker(final Class<ServiceType> classKey) {
        return getServicesFromTracker(classKey, null);
    }

    public static <ServiceType> List<ServiceType> getServicesFromTracker(final Class<ServiceType> classKey, final Comparator<ServiceReference> comparator) {

        final List<ServiceType> services = new ArrayList<>();

        final ServiceTracker st = getService(ServiceTracker.class, classKey.getName());
        // ServiceTracker returns null rather than an empty array when nothing is tracked, so an
        // empty list is returned.
        final ServiceReference[] references = st.getServiceReferences();
        if (references == null) {
            return services;
        }

        // Arrays.asList is fixed-size but can be sorted in place, which is all that is needed
        // here.
        final List<ServiceReference> refList = Arrays.asList(references);

        if (comparator != null) {
            // Without a comparator, the order is whatever the tracker returned.
            Collections.sort(refList, comparator);
        }

        for (final ServiceReference reference : refList) {
            services.add((ServiceType) st.getService(reference));
        }

        return services;
    }

    public static <ServiceType> Map<String, ServiceType> getServices(final Class<ServiceType> classKey) {
        // Delegates to the inherited lookupServices of the current instance.
        return instance.lookupServices(classKey);
    }

}
