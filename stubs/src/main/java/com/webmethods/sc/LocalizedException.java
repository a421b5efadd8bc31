// Stand-in for the maker's shared component "localized exception" (com.webmethods.sc.LocalizedException):
// an unchecked exception whose message is a LocalizedMessage (key + parameters resolved from a bundle).
package com.webmethods.sc;

import java.util.Locale;

/**
 * Unchecked exception carrying a message key, its parameters and the bundle the key resolves from.
 * The forms that take a thrower instead of a bundle have no bundle: their text is the key and its
 * parameters.
 */
public class LocalizedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final LocalizedMessage localizedMessage;

	public LocalizedException(String key, String bundleBaseName, ClassLoader loader) {
		this(key, (Object[]) null, null, bundleBaseName, loader);
	}

	public LocalizedException(String key, Object param, String bundleBaseName, ClassLoader loader) {
		this(key, new Object[] {param}, null, bundleBaseName, loader);
	}

	public LocalizedException(String key, Object[] params, String bundleBaseName, ClassLoader loader) {
		this(key, params, null, bundleBaseName, loader);
	}

	public LocalizedException(String key, Throwable cause, String bundleBaseName, ClassLoader loader) {
		this(key, (Object[]) null, cause, bundleBaseName, loader);
	}

	public LocalizedException(String key, Object[] params, Throwable cause, String bundleBaseName, ClassLoader loader) {
		super(key, cause);
		this.localizedMessage = new LocalizedMessage(key, params, bundleBaseName, loader);
	}

	public LocalizedException(String key, Object thrower, Throwable cause) {
		this(key, (Object[]) null, cause, null, loaderOf(thrower));
	}

	public LocalizedException(String key, Object[] params, Object thrower) {
		this(key, params, null, null, loaderOf(thrower));
	}

	private static ClassLoader loaderOf(Object thrower) {
		if (thrower instanceof ClassLoader) {
			return (ClassLoader) thrower;
		}
		if (thrower instanceof Class) {
			return ((Class<?>) thrower).getClassLoader();
		}
		return thrower == null ? null : thrower.getClass().getClassLoader();
	}

	public Object[] getMessageSubstitutions() {
		return localizedMessage.getMessageSubstitutions();
	}

	public void setMessageSubstitutions(Object[] params) {
		localizedMessage.setMessageSubstitutions(params);
	}

	@Override
	public String getMessage() {
		return localizedMessage.getMessage();
	}

	@Override
	public String getLocalizedMessage() {
		return localizedMessage.getMessage(Locale.getDefault());
	}
}
