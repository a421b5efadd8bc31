// Stands in for the host server's com.wm.app.b2b.server.ServiceException: the failure of a service.
package com.wm.app.b2b.server;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Thrown when a service fails.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException() {
		super();
	}

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause == null ? null : cause.toString(), cause);
	}

	/**
	 * A message read from a list resource bundle class.
	 *
	 * @param bundle the bundle class (a ResourceBundle with a public no-argument constructor)
	 * @param key the message key
	 * @param prefix text put before the message
	 * @param args arguments for the message pattern
	 */
	public ServiceException(Class<?> bundle, String key, String prefix, Object... args) {
		super(format(bundle, key, prefix, args));
	}

	private static String format(Class<?> bundle, String key, String prefix, Object... args) {
		String pattern = key;
		try {
			pattern = ((ResourceBundle) bundle.newInstance()).getString(key);
		} catch (Exception e) {
			// the key stands for the message
		}
		String message = args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
		return (prefix == null ? "" : prefix) + message;
	}
}
