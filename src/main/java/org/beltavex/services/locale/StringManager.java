/*
 * Caches one StringManager per package name and formats that package's LocalStrings messages with
 * MessageFormat.
 */
package org.beltavex.services.locale;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * the messages of a package, read from its LocalStrings.properties.
 */
public class StringManager {

	private static Map managers = new HashMap();

	private ResourceBundle bundle;

	private StringManager(String packageName) {
		bundle = ResourceBundle.getBundle(packageName + ".LocalStrings");
	}

	/**
	 * Synchronized so that two threads asking for a new package build and store only one manager;
	 * a missing bundle makes getBundle throw MissingResourceException.
	 */
	public static synchronized StringManager getManager(String packageName) {
		StringManager sm = (StringManager) managers.get(packageName);
		if (sm == null) {
			sm = new StringManager(packageName);
			managers.put(packageName, sm);
		}
		return sm;
	}

	public String getString(String key, Object... args) {
		return MessageFormat.format(bundle.getString(key), args);
	}
}
