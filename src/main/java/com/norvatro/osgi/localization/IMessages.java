package com.norvatro.osgi.localization;

/**
 * Localized messages looked up by key.
 */
public interface IMessages {

    /**
     * @return The message for the key, with the {@code args} filled into its pattern.
     */
    String getString(String key, Object... args);

    /**
     * @return Messages that prepend the given {@code prefix}, as given, to every key.
     */
    IMessages extend(String prefix);
}
