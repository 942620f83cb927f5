/*
 * Starts one embedded framework per test class, obtained through ServiceLoader, with a cache under
 * target/felix-cache that is cleaned on first init. startBundle builds each test bundle on the fly
 * from a single compiled activator class, and activator() reads the activator back from the static
 * locator. The framework is stopped after all the tests of the class, with a wait of at most ten
 * seconds.
 */
package com.norvatro.osgi;

import com.norvatro.osgi.services.OsgiServiceLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Base of the tests that run the library in an embedded Apache Felix. The library itself stays on the test class path
 * and the system bundle exports it, so the tests see the same static locator and logger state as the bundles.
 */
public abstract class FelixTest {

    protected static Framework framework;
    /** The system bundle's context, standing for the host and for other bundles. */
    protected static BundleContext system;

    @BeforeAll
    static void startFramework() throws Exception {
        final Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // org.osgi.service.prefs is exported at version 1.1 as well, so that a preferences bundle
        // installed by a test can import it from the system bundle.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.norvatro.osgi,org.osgi.service.prefs;version=1.1");
        // Takes the first FrameworkFactory on the class path; if there is none, next() throws
        // NoSuchElementException.
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        system = framework.getBundleContext();
    }

    @AfterAll
    static void stopFramework() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
    }

    /**
     * Writes a bundle holding only the given activator class, which imports the library from the system bundle, then
     * installs and starts it.
     */
    protected static Bundle startBundle(final Class<?> activator) throws Exception {
        final Manifest manifest = new Manifest();
        final Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, activator.getName());
        attributes.putValue(Constants.BUNDLE_ACTIVATOR, activator.getName());
        attributes.putValue(Constants.IMPORT_PACKAGE, "com.norvatro.osgi");
        // The class's resource path, for example com/norvatro/osgi/testbundle/TestActivator.class,
        // is used both to read the bytes and as the jar entry name.
        final String entry = activator.getName().replace('.', '/') + ".class";
        final File jar = new File("target/bundles", activator.getSimpleName() + ".jar");
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
                InputStream in = activator.getClassLoader().getResourceAsStream(entry)) {
            out.putNextEntry(new JarEntry(entry));
            final byte[] buffer = new byte[4096];
            // read on a non-empty buffer returns 0 never and -1 only at end of stream, so this
            // loop copies the whole class file.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
        }
        // The jar's URI is the bundle location; if the same activator is installed again while the
        // earlier bundle is still installed, OSGi hands back that earlier bundle.
        final Bundle bundle = system.installBundle(jar.toURI().toString());
        bundle.start();
        return bundle;
    }

    /** @return The activator that the running test bundle has put into the locator. */
    protected static AbstractBundleActivator activator() {
        return OsgiServiceLocator.getService(AbstractBundleActivator.class);
    }
}
