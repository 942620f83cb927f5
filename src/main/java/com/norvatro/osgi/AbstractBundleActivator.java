package com.norvatro.osgi;

import com.norvatro.osgi.localization.CurrentLocaleService;
import com.norvatro.osgi.services.Logger;
import com.norvatro.osgi.services.OsgiServiceLocator;
import com.norvatro.osgi.services.log.ExtendedLogService;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Base {@link BundleActivator} that offers some methods to make managing services easier.
 * <p>
 * Note: You provide the {@link BundleContext} to the {@link OsgiServiceLocator} from this class if you use this class
 * rather than the normal {@link BundleActivator} interface directly!
 * </p>
 * 
 **/
public class AbstractBundleActivator implements BundleActivator {

	/** Internal list of all service registrations of this bundle. */
	private List<ServiceRegistration> registrations = new ArrayList<>();
	/** Internal list of service trackers created by this bundle. */
	private List<ServiceTracker> serviceTrackers = new ArrayList<>();
	/** Internal reference to the bundle context (valid between start and stop method). */
	protected BundleContext context;

	/**
	 * Caches the {@link BundleContext} in the {@link #context} field and initializes the service locator for this
	 * bundle.
	 * 
	 * @param context
	 *            The bundle context of this bundle.
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// Set first: the registrations and trackers below use this field, and the log tracker's
		// customizer reads it back through the locator.
		this.context = context;

		// Loads the current OSGi bundle activator
		OsgiServiceLocator.getInstance().loadService(AbstractBundleActivator.class, this);
		// Both keys must be loaded before any tracker opens, because the tracker customizers fetch
		// the activator from the locator when a service is added.
		OsgiServiceLocator.getInstance().loadService(BundleActivator.class, this);

		// load the log tracker -> All loggers need to know how logging in
		// general is configured
		OsgiServiceLocator.getInstance().trackService(context, ExtendedLogService.class, Logger.logTracker);

		// Tries to add the CurrentLocaleService
		this.createAndLoadTracker(CurrentLocaleService.class);
		// load the service after the tracker
		this.trackService(CurrentLocaleService.class);
	}

	/**
	 * @return The cached bundle context.
	 */
	public BundleContext getBundleContext() {
		// Null before start and after stop.
		return context;
	}

	/**
	 * Registers a new service and identifies that service by the given {@code clazz}.
	 * 
	 * @param clazz
	 *            The unique identifier of that service.
	 * @param service
	 *            The actual service instance.
	 * @param properties
	 *            The attributes to be set on the created {@link ServiceRegistration}.
	 * @return The {@link ServiceRegistration} as provide by OSGi itself.
	 */
	public <T> ServiceRegistration registerService(Class<T> clazz, T service, Dictionary<Object, Object> properties) {
		// Every registration is remembered so stop can unregister it. Called before start or after
		// stop, the null context throws NullPointerException.
		ServiceRegistration registration = context.registerService(clazz.getName(), service, properties);
		registrations.add(registration);
		return registration;
	}

	/**
	 * Registers a new service factory and identifies that service by the given {@code clazz}.
	 * 
	 * @param clazz
	 *            The unique identifier of that service.
	 * @param factory
	 *            The factory that is used by OSGi to create the actual service instances.
	 * @param properties
	 *            The attributes that should be set for the {@link ServiceRegistration}.
	 * @return The {@link ServiceRegistration} as provide by OSGi itself.
	 */
	public <T> ServiceRegistration registerService(Class<T> clazz, ServiceFactory factory, Dictionary<Object, Object> properties) {
		// Same bookkeeping as the instance variant. OSGi asks the factory for the object instead
		// of sharing one fixed instance.
		ServiceRegistration registration = context.registerService(clazz.getName(), factory, properties);
		registrations.add(registration);
		return registration;
	}

	/**
	 * Convienience method to register the same instance for multiple classes.
	 * 
	 * @param clazzes
	 *            The set of classes / interfaces that result in the same instance.
	 * @param service
	 *            The service instance.
	 * @param properties
	 *            Attributes to be set on the {@link ServiceRegistration}.
	 * @return The {@link ServiceRegistration} as provide by OSGi itself.
	 */
	public <T> ServiceRegistration registerService(List<Class<T>> clazzes, T service, Dictionary<Object, Object> properties) {
		List<String> classesString = new ArrayList<>();
		for (Class clazz : clazzes) {
			classesString.add(clazz.getName());
		}
		// One registration covers all the names, so unregistering it removes the service for every
		// listed class at once.
		ServiceRegistration registration = context.registerService(classesString.toArray(new String[0]), service, properties);
		registrations.add(registration);
		return registration;
	}

	/**
	 * Convienience method to register same {@link ServiceFactory} for multiple classes.
	 * 
	 * @param clazzes
	 *            The set of classes / interfaces that result in the same instances.
	 * @param factory
	 *            The factory that will create the actual instances.
	 * @param properties
	 *            Attributes to be set on the {@link ServiceRegistration}.
	 * @return The {@link ServiceRegistration} as provide by OSGi itself.
	 */
	public ServiceRegistration registerServiceFactory(List<Class> clazzes, ServiceFactory factory, Dictionary<Object, Object> properties) {
		List<String> classesString = new ArrayList<>();
		for (Class clazz : clazzes) {
			classesString.add(clazz.getName());
		}
		ServiceRegistration registration = context.registerService(classesString.toArray(new String[classesString.size()]), factory, properties);
		registrations.add(registration);
		return registration;
	}

	/**
	 * Registers a new service instance with the given class without additional attributes.
	 * 
	 * @see #registerService(Class, Object, Dictionary)
	 */
	public <T> ServiceRegistration registerService(Class<T> clazz, T service) {
		// The cast picks the Dictionary overload. A bare null would also match the soapServiceName
		// String overload and not compile.
		return registerService(clazz, service, (Dictionary) null);
	}

	/**
	 * Registers a new service factory with the given classes without additional attributes.
	 * 
	 * @see #registerServiceFactory(List, ServiceFactory, Dictionary)
	 */
	public ServiceRegistration registerServiceFactory(List<Class> clazzes, ServiceFactory factory) {
		return registerServiceFactory(clazzes, factory, (Dictionary) null);
	}

	/**
	 * Registers a new service factory with the given class without additional attributes.
	 * 
	 * @see #registerService(Class, ServiceFactory, Dictionary)
	 */
	public <T> ServiceRegistration registerServiceFactory(Class<T> clazz, ServiceFactory factory) {
		// The ServiceFactory argument selects the factory overload. With null properties, no extra
		// attributes are set.
		return registerService(clazz, factory, (Dictionary) null);
	}

	/**
	 * Registers a new service instance and identifies that service by the given {@code clazz}.
	 * 
	 * @param clazz
	 *            The unique identifier of that service.
	 * @param service
	 *            The actual service instance.
	 * @param soapServiceName
	 *            The name of the service that shall be registered via the SOAP.
	 * @param properties
	 *            The attributes to be set on the created {@link ServiceRegistration}.
	 * @return The {@link ServiceRegistration} as provide by OSGi itself.
	 */
	public <T> ServiceRegistration registerService(Class<T> clazz, T service, String soapServiceName, Dictionary<Object, Object> properties) {
		// A dictionary passed in by the caller is changed in place, so it holds the SOAP name
		// afterwards.
		if (properties == null) {
			properties = new Hashtable<>();
		}
		// Overwrites any existing SOAP.service.name entry. When properties was null, the new
		// Hashtable rejects a null soapServiceName with NullPointerException.
		properties.put("SOAP.service.name", soapServiceName);
		return registerService(clazz, service, properties);
	}

	/**
	 * Registers a new service instance and identifies that service by the given {@code clazz}.
	 * 
	 * @param clazz
	 *            The unique identifier of that service.
	 * @param service
	 *            The actual service instance.
	 * @param soapServiceName
	 *            The name of the service that shall be registered via the SOAP.
	 * @return The {@link ServiceRegistration} as provide by OSGi itself.
	 */
	// ->only SOAP service
	public <T> ServiceRegistration registerService(Class<T> clazz, T service, String soapServiceName) {
		// The null properties become a fresh Hashtable that holds only the SOAP name.
		return registerService(clazz, service, soapServiceName, null);
	}

	/**
	 * Creates and opens a {@link ServiceTracker} over all services registered with the given class and optionally using
	 * the given {@code customizer}. Additionally the {@link ServiceTracker} is registered in the {@link #serviceTrackers}
	 * field. Finally you do not have to take care of closing the created {@link ServiceTracker}.
	 * <p>
	 * Note: Prefer using the {@link #createAndLoadTracker(Class)} and or the {@link #trackService(Class)} if possible.
	 * </p>
	 * 
	 * @param clazz
	 *            The class of the services to be tracked.
	 * @param customizer
	 *            An optional {@link ServiceTrackerCustomizer}.
	 * @return The created and starting {@link ServiceTracker}.
	 */
	public ServiceTracker createTracker(Class<? extends Object> clazz, ServiceTrackerCustomizer customizer) {
		// Kept in serviceTrackers so stop closes it. open() calls the customizer's addingService
		// for already registered services before it returns.
		ServiceTracker tracker = new ServiceTracker(context, clazz.getName(), customizer);
		serviceTrackers.add(tracker);
		tracker.open();
		return tracker;
	}

	/**
	 * Creates and opens a {@link ServiceTracker} over all services registered with the given class.
	 * <p>
	 * Note: Prefer using the {@link #createAndLoadTracker(Class)} and or the {@link #trackService(Class)} if possible.
	 * </p>
	 * 
	 * @param clazz
	 *            The class of the services to be tracked.
	 * @return The created and starting {@link ServiceTracker}.
	 */
	public ServiceTracker createTracker(Class<? extends Object> clazz) {
		return createTracker(clazz, null);
	}

	/**
	 * Creates and opens a {@link ServiceTracker} over all services registered with the given class. Finally, that
	 * {@link ServiceTracker} will be registered in the {@link OsgiServiceLocator}!
	 * 
	 * @param serviceClass
	 *            The class of the services to be tracked.
	 */
	protected void createAndLoadTracker(Class<?> serviceClass) {
		this.createAndLoadTracker(serviceClass, null);
	}

	/**
	 * @see #createAndLoadTracker(Class)
	 */
	protected void createAndLoadTracker(Class<?> serviceClass, ServiceTrackerCustomizer customizer) {
		// The tracker is stored in the locator under the service class name, which
		// getServiceFromTracker uses as its key.
		OsgiServiceLocator.getInstance().loadServiceTracker(this.createTracker(serviceClass, customizer), serviceClass);
	}

	/**
	 * Delegates to {@link BundleContext#getService(ServiceReference)} to fetch the service implementation behind the
	 * given {@link ServiceReference}.
	 * 
	 * @param reference
	 *            The {@link ServiceReference} uniquely identifying the service.
	 * @return The service instance.
	 */
	public <Service> Service getService(ServiceReference reference) {
		// Unchecked cast: a wrong type argument shows up as ClassCastException at the caller's
		// assignment. Each call raises the framework's use count for the reference.
		return (Service) context.getService(reference);
	}

	/**
	 * Does NOT create a new service tracker but registers the implementation instance for a given service class, so that
	 * it can be retrieved easily.
	 * 
	 * @param serviceClass
	 *            The class or interface which should be provided by the service instance.
	 * 
	 * @see OsgiServiceLocator#trackService(BundleContext, Class)
	 */
	public void trackService(Class<?> serviceClass) {
		// The tracker belongs to the locator, not to serviceTrackers here. stop releases it
		// through closeTrackers.
		OsgiServiceLocator.getInstance().trackService(context, serviceClass);
	}

	/**
	 * Stops tracking all registered services, unregisters all services of this bundle and closes/invalidates the
	 * {@link OsgiServiceLocator}.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		for (ServiceRegistration registration : registrations) {
			registration.unregister();
		}
		// Both lists are emptied so a later start on the same activator does not unregister or
		// close stale entries.
		registrations.clear();
		for (ServiceTracker serviceTracker : serviceTrackers) {
			serviceTracker.close();
		}
		serviceTrackers.clear();
		// Closing the locator's trackers runs their removedService callbacks. The fresh locator
		// then drops everything else that was loaded, including this activator.
		OsgiServiceLocator.getInstance().closeTrackers();
		OsgiServiceLocator.load(new OsgiServiceLocator());
		// Cleared last because the removal callbacks above still read the context through the
		// activator in the locator.
		this.context = null;
	}
}
