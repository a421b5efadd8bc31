/*
 * Connection-failure subtype of IntegrationException with no added state; all four constructors
 * delegate directly, so message key lookup, argument handling and class loader choice happen in
 * IntegrationException.
 */
package com.zallador.pg.integration;

public class BadConnectionIntegrationException extends IntegrationException {

	private static final long serialVersionUID = 1L;

	public BadConnectionIntegrationException(Class<?> source, String msg, Object... args) {
		super(source, msg, args);
	}

	public BadConnectionIntegrationException(Class<?> source, Throwable cause, String msg, Object... args) {
		super(source, cause, msg, args);
	}
	
	/**
	 * @param msg bundle-relative key
	 * @param cause must not be null
	 */
	public BadConnectionIntegrationException(String bundle, String msg, Throwable cause) {
		super(bundle, msg, cause);
	}

	/**
	 * Unlike the three-argument bundle form, this one also forwards message arguments along with
	 * the cause.
	 */
	public BadConnectionIntegrationException(String bundle, String msg, Throwable cause, Object... args) {
	    super(bundle, msg, cause, args);
	}

}
