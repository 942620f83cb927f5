/*
 * Stateless singleton reached through INSTANCE. It reads Locale.getDefault() on every call, so a
 * later Locale.setDefault takes effect at once.
 */
package com.norvatro.osgi.localization.impl;

import com.norvatro.osgi.localization.CurrentLocaleService;

import java.util.Locale;

/**
 * {@link CurrentLocaleService} that answers the JVM's default locale.
 */
public class JavaDefaultLocaleService implements CurrentLocaleService {

    public static final JavaDefaultLocaleService INSTANCE = new JavaDefaultLocaleService();

    private JavaDefaultLocaleService() {
    }

    @Override
    public Locale getCurrentLocale() {
        return Locale.getDefault();
    }
}
