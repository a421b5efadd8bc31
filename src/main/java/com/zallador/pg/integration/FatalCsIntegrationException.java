/*
 * Fatal-failure subtype of IntegrationException that carries no extra state; every constructor
 * passes straight through, so the bundle, message key and class loader rules are those of
 * IntegrationException.
 */
package com.zallador.pg.integration;

public class FatalCsIntegrationException extends IntegrationException {

	private static final long serialVersionUID = 1L;

	public FatalCsIntegrationException(Class<?> source, String msg, Object... args) {
		super(source, msg, args);
	}

	public FatalCsIntegrationException(Class<?> source, Throwable cause, String msg, Object... args) {
		super(source, cause, msg, args);
	}
	
	/**
	 * @param msg bundle-relative key
	 * @param cause must not be null
	 */
	public FatalCsIntegrationException(String bundle, String msg, Throwable cause) {
		super(bundle, msg, cause);
	}

	/**
	 * Forwards message arguments along with the cause, which the three-argument bundle form does
	 * not.
	 */
	public FatalCsIntegrationException(String bundle, String msg, Throwable cause, Object... args) {
	    super(bundle, msg, cause, args);
	}

}
