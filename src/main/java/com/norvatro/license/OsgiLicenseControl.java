package com.norvatro.license;

/**
 * Licence control that the host offers from its system bundle (ID 0). This library only asks it; it never implements
 * or registers one.
 */
public interface OsgiLicenseControl {

	/**
	 * @param pluginIdentifier
	 *            The package name of the licence-aware activator.
	 * @return {@code true} if the plugin may run.
	 */
	boolean isPluginAllowed(String pluginIdentifier);
}
