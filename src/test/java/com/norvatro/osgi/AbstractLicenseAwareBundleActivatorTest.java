/*
 * Checks that a licence-aware bundle never reaches doStart unless an OsgiLicenseControl allows it.
 * With no control registered, and then with one that refuses, the started bundle ends up
 * uninstalled and the STARTED property stays unset.
 */
package com.norvatro.osgi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norvatro.license.OsgiLicenseControl;
import com.norvatro.osgi.testbundle.LicensedActivator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;

class AbstractLicenseAwareBundleActivatorTest extends FelixTest {

    @Test
    void aBundleWithoutAllowingControlIsUninstalledUnstarted() throws Exception {
        assertEquals(Bundle.UNINSTALLED, startBundle(LicensedActivator.class).getState());

        final List<String> asked = new ArrayList<>();
        // Records each identifier it is asked about and always answers false; the list must end up
        // holding only the activator's package name, asked once.
        final OsgiLicenseControl refusing = identifier -> asked.add(identifier) && false;
        final ServiceRegistration registration = system.registerService(OsgiLicenseControl.class.getName(), refusing, null);
        assertEquals(Bundle.UNINSTALLED, startBundle(LicensedActivator.class).getState());
        assertEquals(Collections.singletonList(LicensedActivator.class.getPackage().getName()), asked);
        assertNull(System.getProperty(LicensedActivator.STARTED));
        registration.unregister();
    }
}
