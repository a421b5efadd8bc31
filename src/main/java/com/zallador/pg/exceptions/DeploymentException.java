package com.zallador.pg.exceptions;

/**
 * Wrapper exception to handle all deployment related exceptions.
 * Specific exceptions can be created extending this class and
 * be propogated to external systems.
 * 
 *  The above class is a specific implementation of the LocalizedException.
 * 
 * 
 * 
 */
public class DeploymentException extends PGException {

	/**
	 * Must stay unchanged for instances serialized with this value to deserialize.
	 */
	private static final long serialVersionUID = 2L;

	public DeploymentException(Class<?> source, String msg, Object... args) {
		super(source, msg, args);
	}

	/**
	 * The cause goes second; passed after msg, it would become a message argument instead.
	 */
	public DeploymentException(Class<?> source, Throwable cause, String msg, Object... args) {
		super(source, cause, msg, args);
	}

	/**
	 * @param msg bundle-relative key
	 * @param cause must not be null
	 */
	public DeploymentException(String bundle, String msg, Throwable cause) {
		super(bundle, msg, cause);
	}
}
