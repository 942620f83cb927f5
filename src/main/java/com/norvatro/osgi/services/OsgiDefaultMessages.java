package com.norvatro.osgi.services;

import com.norvatro.osgi.localization.CurrentLocaleService;
import com.norvatro.osgi.localization.IMessages;
import com.norvatro.osgi.localization.impl.DefaultMessages;
import com.norvatro.osgi.localization.impl.JavaDefaultLocaleService;

import java.util.Locale;

/**
 * Default {@link IMessages} implementation which is responsible for looking up the {@link CurrentLocaleService} via
 * OSGi. If the {@link CurrentLocaleService} is not available (or registered when this instance is created) then it
 * falls back to {@link JavaDefaultLocaleService#INSTANCE}.
 * <p>
 * Important: The translations are loaded in the costructor, new translations added after this class has been created
 * wont show up.
 * </p>
 * 
 */
public class OsgiDefaultMessages implements IMessages {

    private static final Logger logger = Logger.getLogger(OsgiDefaultMessages.class);

    /**
     * Used to delegate the calls to.
     */
    private IMessages delegate;

    /**
     * Uses {@code "messages"} as the base name, will search for the file {@code "messages*.properties"} and uses the
     * {@link CurrentLocaleService} registered with the OSGi service locator for the lookup of the correct file.
     */
    public OsgiDefaultMessages() {
        this("messages");
    }

    public OsgiDefaultMessages(final String bundleName) {
        // The locale is fixed here. A later change of the current locale does not reach this
        // instance.
        this(createDelegate(bundleName));
    }

    /**
     * Used internally to create that instance.
     * 
     * @param delegate
     *            The messages to delegate the calls to.
     */
    OsgiDefaultMessages(final IMessages delegate) {
        // Package-private so extend can wrap an existing instance without loading the resources
        // again.
        this.delegate = delegate;
    }

    /**
     * Read from the locator, not tracked. It is only found if some activator has loaded
     * CurrentLocaleService there.
     */
    private static IMessages createDelegate(final String bundleName) {
        CurrentLocaleService currentLocaleService = OsgiServiceLocator.getService(CurrentLocaleService.class);

        if (currentLocaleService == null) {
            logger.warn("The " + CurrentLocaleService.class.getName()
                    + " is not available in the " + OsgiServiceLocator.class.getName()
                    + ". Falling back to the default locale.");
            currentLocaleService = JavaDefaultLocaleService.INSTANCE;
        }

        final Locale locale = currentLocaleService.getCurrentLocale();
        // Resources resolve through this class's class loader, so the properties files must be
        // visible to it.
        return new DefaultMessages(bundleName, locale, OsgiDefaultMessages.class.getClassLoader());
    }

    /**
     * Delegates to the {@link DefaultMessages#getString(String, Object...)}.
     * 
     * @see IMessages#getString(String, Object[])
     */
    @Override
    public String getString(final String key, final Object... args) {
        return delegate.getString(key, args);
    }

    /**
     * Returns messages that prepend the given {@code prefix} to every key before looking it up in this instance.
     */
    @Override
    public OsgiDefaultMessages extend(final String prefix) {
        // The subclass calls super.getString, so prefixes stack: extend("a.").extend("b.") then
        // getString("k") looks up "a.b.k".
        return new OsgiDefaultMessages(this) {
            @Override
            public String getString(final String key, final Object... args) {
                return super.getString(prefix + key, args);
            }
        };
    }
}
