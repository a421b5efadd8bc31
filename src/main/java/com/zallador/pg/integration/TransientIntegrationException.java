/*
 * Transient-failure subtype of IntegrationException with no extra fields; its constructors only
 * delegate, so how the message is resolved and which class loader finds the bundle is decided in
 * IntegrationException.
 */
package com.zallador.pg.integration;

public class TransientIntegrationException extends IntegrationException {

	private static final long serialVersionUID = 1L;

	public TransientIntegrationException(Class<?> source, String msg, Object... args) {
		super(source, msg, args);
	}

	public TransientIntegrationException(Class<?> source, Throwable cause, String msg, Object... args) {
		super(source, cause, msg, args);
	}

	/**
	 * @param msg bundle-relative key
	 * @param cause must not be null
	 */
	public TransientIntegrationException(String bundle, String msg, Throwable cause) {
		super(bundle, msg, cause);
	}

	/**
	 * Carries message arguments together with the cause, unlike the three-argument bundle form.
	 */
	public TransientIntegrationException(String bundle, String msg, Throwable cause, Object... args) {
	    super(bundle, msg, cause, args);
	}

}
