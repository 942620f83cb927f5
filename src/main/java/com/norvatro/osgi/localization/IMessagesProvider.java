package com.norvatro.osgi.localization;

import java.util.Locale;

/**
 * Hands out {@link IMessages}.
 */
public interface IMessagesProvider {

    /**
     * @return The messages in the current locale.
     */
    IMessages getMessages();

    /**
     * @return The messages in the current locale, with {@code basePackage} prepended to every key.
     */
    IMessages getMessages(String basePackage);

    /**
     * @return The messages in the given locale.
     */
    IMessages getMessages(Locale locale);
}
