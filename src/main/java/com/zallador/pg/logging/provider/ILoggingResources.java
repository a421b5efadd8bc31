package com.zallador.pg.logging.provider;

/**
 * The logging resources of one class and logging facility: its logger, its message bundle and the class loader
 * the bundle is read through.
 */
public interface ILoggingResources {

	ILogger logger();

	String bundleName();

	ClassLoader loader();

	/**
	 * Returns the message of the bundle under the given key.
	 */
	String getLocalizedMessage(String message);

	/**
	 * Returns the message of the bundle under the given key, with the parameters put in.
	 */
	String getLocalizedMessage(String message, Object... inParams);

	/**
	 * Returns (does not throw) the gateway's exception for the given message key.
	 */
	Exception getPGException(Class<?> source, Throwable cause, String msg, Object... args);
}
