// Stand-in for the maker's globalization library (com.zallador.g11n.util.wmResourceBundleLoader);
// hands on to java.util.ResourceBundle.
package com.zallador.g11n.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Loads resource bundles.
 */
public final class wmResourceBundleLoader {

	private wmResourceBundleLoader() {
	}

	/**
	 * The bundle name for locale from loader (the system class loader when null); throws
	 * MissingResourceException when there is none.
	 */
	public static ResourceBundle getBundle(String name, Locale locale, ClassLoader loader) {
		return ResourceBundle.getBundle(name, locale, loader != null ? loader : ClassLoader.getSystemClassLoader());
	}
}
