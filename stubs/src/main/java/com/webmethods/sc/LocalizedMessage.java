// Stand-in for the maker's shared component "localized message" (com.webmethods.sc.LocalizedMessage):
// a message key, its substitution parameters and the resource bundle (name + class loader) it resolves from.
package com.webmethods.sc;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message key with its parameters, resolved from a resource bundle when the text is asked for.
 * When the bundle or the key is missing, the text is the key followed by the parameters.
 */
public class LocalizedMessage implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String messageKey;
	private Object[] messageSubstitutions;
	private String bundleBaseName;
	private transient ClassLoader resourceClassLoader;

	public LocalizedMessage(String key, String bundleBaseName, ClassLoader loader) {
		this(key, (Object[]) null, bundleBaseName, loader);
	}

	public LocalizedMessage(String key, Object[] params, String bundleBaseName, ClassLoader loader) {
		this.messageKey = key;
		this.messageSubstitutions = params;
		this.bundleBaseName = bundleBaseName;
		this.resourceClassLoader = loader;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public Object[] getMessageSubstitutions() {
		return messageSubstitutions;
	}

	public void setMessageSubstitutions(Object[] params) {
		this.messageSubstitutions = params;
	}

	public String getBundleBaseName() {
		return bundleBaseName;
	}

	public ClassLoader getResourceClassLoader() {
		return resourceClassLoader;
	}

	/**
	 * The message in the default locale.
	 */
	public String getMessage() {
		return getMessage(Locale.getDefault());
	}

	/**
	 * The message in the given locale.
	 */
	public String getMessage(Locale locale) {
		return format(messageKey, messageSubstitutions, bundleBaseName, resourceClassLoader, locale);
	}

	@Override
	public String toString() {
		return getMessage();
	}

	/**
	 * Resolves key from the bundle and fills in the parameters with MessageFormat; a missing bundle
	 * or key gives the key followed by the parameters.
	 */
	private static String format(String key, Object[] params, String bundleBaseName, ClassLoader loader, Locale locale) {
		String pattern = null;
		if (key != null && bundleBaseName != null) {
			try {
				ResourceBundle rb = ResourceBundle.getBundle(bundleBaseName, locale == null ? Locale.getDefault() : locale,
						loader != null ? loader : ClassLoader.getSystemClassLoader());
				pattern = rb.getString(key);
			} catch (MissingResourceException e) {
				pattern = null;
			}
		}
		if (pattern == null) {
			return params == null || params.length == 0 ? String.valueOf(key) : key + " " + Arrays.deepToString(params);
		}
		if (params == null || params.length == 0) {
			return pattern;
		}
		try {
			return new MessageFormat(pattern, locale == null ? Locale.getDefault() : locale).format(params);
		} catch (IllegalArgumentException e) {
			return pattern + " " + Arrays.deepToString(params);
		}
	}
}
