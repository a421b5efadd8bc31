package com.zallador.pg.upgrade;

import com.zallador.pg.exceptions.PGException;

/**
 * The PGUpgradeException thrown while executing an upgrade task.
 * 
 */
public class PGUpgradeException extends PGException {
	
	/**
	 * ID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param source
	 * @param msg
	 * @param args
	 */
	public PGUpgradeException(Class<?> source, String msg, Object... args) {
		// Callers in this package pass a message code as msg and its placeholder values as args.
		super(source, msg, args);
	}

	/**
	 * @param source
	 * @param cause
	 * @param msg
	 * @param args
	 */
	public PGUpgradeException(Class<?> source, Throwable cause, String msg, Object... args) {
		// The cause is kept so getCause returns the original failure.
		super(source, cause, msg, args);
	}
	
	/**
	 * @param bundle
	 * @param msg
	 * @param cause
	 */
	public PGUpgradeException(String bundle, String msg, Throwable cause) {
		super(bundle, msg, cause);
	}

	/**
	 * @param source
	 * @param bundle
	 * @param msg
	 */
	public PGUpgradeException(Class<?> source, String bundle, String msg) {
		// Two String arguments after the class bind to this constructor (bundle, msg), not to the
		// Object... overload, so message arguments are passed as an Object[].
		super(source, bundle, msg);
	}
	
	/**
	 * @param source
	 * @param bundle
	 * @param msg
	 * @param cause
	 */
	public PGUpgradeException(Class<?> source, String bundle, String msg, Throwable cause) {
		super(source, bundle, msg, cause);
	}
	
	/**
	 * @param source
	 * @param bundle
	 * @param msg
	 * @param args
	 */
	public PGUpgradeException(Class<?> source, String bundle, String msg, Object... args) {
		super(source, bundle, msg, args);
	}
}
