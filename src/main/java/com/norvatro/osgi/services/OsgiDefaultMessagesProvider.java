package com.norvatro.osgi.services;

import com.norvatro.osgi.localization.IMessages;
import com.norvatro.osgi.localization.IMessagesProvider;
import com.norvatro.osgi.localization.impl.DefaultMessages;
import com.norvatro.osgi.localization.impl.PrefixedMessages;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Provides access to {@link OsgiDefaultMessages}, also allows the user to select a specific {@link Locale} if
 * necessary.
 * <strong>Only use this class if you know what you are doing!</strong> Normally you only want to have the "current locale"
 * (evaluated via {@link CurrentLocaleService}).
 * 
 */
public class OsgiDefaultMessagesProvider implements IMessagesProvider {

    private static final Logger logger = Logger.getLogger(OsgiDefaultMessagesProvider.class);

    private final String bundleName;

    public OsgiDefaultMessagesProvider() {
        this("messages");
    }

    public OsgiDefaultMessagesProvider(final String bundleName) {
        this.bundleName = bundleName;
    }

    @Override
    public IMessages getMessages() {
        // A new instance per call, so each call uses the locale current at that moment.
        return new OsgiDefaultMessages(bundleName);
    }

    @Override
    public IMessages getMessages(final String basePackage) {
        return new PrefixedMessages(getMessages(), basePackage);
    }

    @Override
    public IMessages getMessages(final Locale locale) {
        // At debug level, a throwaway Exception records the caller's stack trace. Otherwise only a
        // warning is logged.
        if (logger.isDebugEnabled()) {
            logger.debug("OsgiDefaultMessagesProvider.getMessages(Locale) was invoked, this is not recommended.", new Exception());
        } else {
            logger.warn("OsgiDefaultMessagesProvider.getMessages(Locale) was invoked, this is not recommended.");
        }
        // Skips CurrentLocaleService. ResourceBundle.getBundle throws MissingResourceException
        // when no bundle matches.
        return new DefaultMessages(ResourceBundle.getBundle(bundleName, locale, getClass().getClassLoader()));
    }

}
