package com.norvatro.osgi.testbundle;

import com.norvatro.osgi.AbstractBundleActivator;

/** The activator of the tests' bundles: everything comes from the library. */
public class TestActivator extends AbstractBundleActivator {
}
