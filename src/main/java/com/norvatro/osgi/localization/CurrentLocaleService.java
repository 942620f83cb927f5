/*
 * The launcher and the tests register fixed-locale implementations of this one-method interface.
 */
package com.norvatro.osgi.localization;

import java.util.Locale;

/**
 * Tells the locale that messages are shown in.
 */
public interface CurrentLocaleService {

    Locale getCurrentLocale();
}
