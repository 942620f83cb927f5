/*
 * A system property is shared by the whole JVM, so the test can read it even though the bundle
 * loads its own copy of this class.
 */
package com.norvatro.osgi.testbundle;

import com.norvatro.osgi.AbstractLicenseAwareBundleActivator;

/** A licence-aware activator that tells through a system property when its doStart ran. */
public class LicensedActivator extends AbstractLicenseAwareBundleActivator {

    public static final String STARTED = "norvatro.test.licensed.started";

    @Override
    protected void doStart() {
        System.setProperty(STARTED, "true");
    }
}
