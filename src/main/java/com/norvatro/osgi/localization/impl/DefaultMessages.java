/*
 * Looks up a pattern in a resource bundle and formats it with MessageFormat in the bundle's own
 * locale, so arguments are formatted for the file actually found rather than for the locale asked
 * for. extend wraps this object in PrefixedMessages.
 */
package com.norvatro.osgi.localization.impl;

import com.norvatro.osgi.localization.IMessages;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * {@link IMessages} read from a {@link ResourceBundle}; the messages are {@link MessageFormat} patterns.
 */
public class DefaultMessages implements IMessages {

    private final ResourceBundle bundle;

    public DefaultMessages(final String bundleName, final Locale locale, final ClassLoader loader) {
        this(ResourceBundle.getBundle(bundleName, locale, loader));
    }

    public DefaultMessages(final ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * A missing key throws the bundle's {@link java.util.MissingResourceException}.
     */
    @Override
    public String getString(final String key, final Object... args) {
        // A new MessageFormat is built on every call; the pattern is parsed even with no
        // arguments, so a lone apostrophe in a message is dropped.
        return new MessageFormat(bundle.getString(key), bundle.getLocale()).format(args);
    }

    @Override
    public IMessages extend(final String prefix) {
        return new PrefixedMessages(this, prefix);
    }
}
