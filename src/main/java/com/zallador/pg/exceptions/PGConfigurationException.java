/*
 * Exception for configuration failures that adds no fields; each constructor hands its arguments
 * unchanged to the matching PGException constructor, which picks the resource bundle and class
 * loader used to resolve the message key.
 */
package com.zallador.pg.exceptions;

public class PGConfigurationException extends PGException {

	private static final long serialVersionUID = 1L;

	public PGConfigurationException(Class<?> source, String msg, Object... args) {
		super(source, msg, args);
	}

	public PGConfigurationException(Class<?> source, Throwable cause, String msg, Object... args) {
		super(source, cause, msg, args);
	}

	/**
	 * @param msg bundle-relative key
	 * @param cause must not be null
	 */
	public PGConfigurationException(String bundle, String msg, Throwable cause) {
		super(bundle, msg, cause);
	}

}
