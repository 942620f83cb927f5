/*
 * Runs without a framework. Each test loads an empty OsgiServiceLocator and sets the JVM default
 * locale to German, then restores the default afterwards. The tests cover argument filling, a
 * missing key, stacked prefixes from both the messages and the provider, and the provider's lookup
 * in a given locale.
 */
package com.norvatro.osgi.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;
import java.util.MissingResourceException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The messages rules that need no framework: no CurrentLocaleService is in the locator.
 */
class OsgiDefaultMessagesTest {

    /**
     * Captured when the test instance is built, which JUnit does for each test method by default,
     * before germanDefault runs.
     */
    private final Locale before = Locale.getDefault();

    @BeforeEach
    void germanDefault() {
        OsgiServiceLocator.load(new OsgiServiceLocator());
        Locale.setDefault(Locale.GERMAN);
    }

    @AfterEach
    void restore() {
        Locale.setDefault(before);
    }

    @Test
    void readsTheDefaultLocalesFileAndFillsInArguments() {
        assertEquals("Hallo Ada!", new OsgiDefaultMessages().getString("greeting", "Ada"));
        assertThrows(MissingResourceException.class, () -> new OsgiDefaultMessages().getString("missing"));
    }

    @Test
    void prefixesStack() {
        assertEquals("stacked", new OsgiDefaultMessages().extend("a.").extend("b.").getString("k"));
        assertEquals("stacked", new OsgiDefaultMessagesProvider().getMessages("a.").extend("b.").getString("k"));
    }

    @Test
    void providerReadsTheGivenLocalesFile() {
        assertEquals("Bonjour Ada !", new OsgiDefaultMessagesProvider().getMessages(Locale.FRENCH).getString("greeting", "Ada"));
    }
}
