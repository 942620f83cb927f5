/*
 * Keeps a two-level map from class to sub-key to service. The inner map is created on the first
 * load for a class and is never removed. Loading again under the same class and sub-key replaces
 * the entry, and a lookup of an unknown class or sub-key gives null.
 */
package com.norvatro.services;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of service objects, keyed by a class and an optional string sub-key. The sub-key {@code null} stands for the
 * default entry of that class.
 * <p>
 * All methods are synchronized, because OSGi tracker callbacks arrive on framework threads.
 * </p>
 */
public class ServiceLocator {

    private final Map<Class<?>, Map<String, Object>> services = new HashMap<>();

    /**
     * Not synchronized itself, but it only delegates to the synchronized overload.
     */
    public <ServiceType> void loadService(final Class<ServiceType> classKey, final ServiceType service) {
        loadService(classKey, null, service);
    }

    public synchronized <ServiceType> void loadService(final Class<ServiceType> classKey, final String key,
            final ServiceType service) {
        Map<String, Object> entries = services.get(classKey);
        if (entries == null) {
            entries = new HashMap<>();
            services.put(classKey, entries);
        }
        // HashMap allows the null key, which is how the default entry is stored.
        entries.put(key, service);
    }

    /**
     * @return The service loaded under the class and sub-key, or {@code null} if there is none.
     */
    public synchronized Object lookupService(final Class<?> classKey, final String key) {
        final Map<String, Object> entries = services.get(classKey);
        return entries == null ? null : entries.get(key);
    }

    /**
     * Removes the default entry of the given class.
     */
    public synchronized void unloadService(final Class<?> classKey) {
        final Map<String, Object> entries = services.get(classKey);
        if (entries != null) {
            // Only the null sub-key is removed; the named entries of the class stay.
            entries.remove(null);
        }
    }

    /**
     * @return A copy of all entries of the given class by sub-key, the default entry under {@code null}.
     */
    public synchronized <ServiceType> Map<String, ServiceType> lookupServices(final Class<ServiceType> classKey) {
        final Map<String, ServiceType> result = new HashMap<>();
        final Map<String, Object> entries = services.get(classKey);
        if (entries != null) {
            for (final Map.Entry<String, Object> entry : entries.entrySet()) {
                // Class.cast throws ClassCastException for a value of another class, which can
                // only have been loaded through raw or unchecked calls.
                result.put(entry.getKey(), classKey.cast(entry.getValue()));
            }
        }
        return result;
    }
}
