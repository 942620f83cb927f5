/*
 * Installs and starts the preferences bundle named by the prefs.bundle property, gets its
 * PreferencesService through the system bundle and round-trips a list through PreferencesHelper on
 * a "test" node.
 */
package com.norvatro.osgi.util.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvatro.osgi.FelixTest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;
import org.osgi.service.prefs.PreferencesService;

class PreferencesHelperTest extends FelixTest {

    @Test
    void storesAndReadsBackSerializedObjects() throws Exception {
        // The bundle stays installed in the shared framework for the rest of the class.
        system.installBundle(new File(System.getProperty("prefs.bundle")).toURI().toString()).start();
        final PreferencesService service = (PreferencesService) system.getService(system.getServiceReference(PreferencesService.class.getName()));
        final Preferences node = service.getSystemPreferences().node("test");

        // Felix prefs 1.1.0 reads back no Base64 value that ends in "==": this one serializes to 305 bytes.
        final ArrayList<Object> value = new ArrayList<>(Arrays.asList("a", 1, Locale.GERMAN));
        PreferencesHelper.putSerializedObject(node, "value", value);
        // Compared with equals, so the value read back must hold an equal string, integer and
        // locale in the same order.
        assertEquals(value, PreferencesHelper.getDeserializedObject(node, "value", null));
        // Storing null clears the entry, so the caller's default comes back.
        PreferencesHelper.putSerializedObject(node, "value", null);
        assertEquals("default", PreferencesHelper.getDeserializedObject(node, "value", "default"));
    }
}
