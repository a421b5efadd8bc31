package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.PgMenException;

/**
 * PgMenPolicyExpressionException is a exception class thrown when there are syntax errors in the policy rule expression.
 */
public class PgMenPolicyExpressionException extends PgMenException {
	private static final long	serialVersionUID	= 1L;

	/**
	 * Constructor for objects of type PgMenPolicyExpressionException.
	 * 
	 * @param msgKey			message key
	 * @param exceptionThrower	exception thrower
	 * @param exceptionCause	cause of the exception
	 */
	public PgMenPolicyExpressionException(String msgKey, Object exceptionThrower, Throwable exceptionCause) {
		super(msgKey, exceptionThrower, exceptionCause);
	}

	/**
	 * Constructor for objects of type PgMenPolicyExpressionException.
	 * 
	 * @param key				message key
	 * @param msgSubstitutions	array of objects to be substituted
	 * @param exceptionThrower	exception thrower
	 */
	public PgMenPolicyExpressionException(String key, Object[] msgSubstitutions, Object exceptionThrower) {
		super(key, msgSubstitutions, exceptionThrower);
  }

	/**
	 * Constructor for objects of type PgMenPolicyExpressionException.
	 * 
	 * @param msgKey            message key
	 * @param msgSubstitution   object to be substituted in the message
	 * @param bundleBaseName    bundle base name string
	 * @param bundleClassLoader bundle	class loader
	 */
	public PgMenPolicyExpressionException(	String msgKey, Object msgSubstitution, String bundleBaseName, ClassLoader bundleClassLoader) {
		// Takes a single substitution object rather than an array, unlike the bundle-name-first
		// forms below.
		super(msgKey, msgSubstitution, bundleBaseName, bundleClassLoader);
	}

	/**
	 * Constructor for objects of type PgMenPolicyExpressionException.
	 *
	 * @param inBundleName the in bundle name
	 * @param inKey key to lookup the error in the resource bundle
	 * @param inParams variables to be substituted in the message
	 * @param inLoader the in loader
	 */
	public PgMenPolicyExpressionException( String inBundleName, String inKey, Object [] inParams, ClassLoader inLoader ) {
		// The bundle name comes first in this signature but third in the superclass call, which
		// takes key, parameters, bundle name, then loader.
		super( inKey, inParams, inBundleName, inLoader );
	}

	/**
	 * Constructor for objects of type PgMenPolicyExpressionException.
	 *
	 * @param inBundleName the in bundle name
	 * @param inKey key to lookup the error in the resource bundle
	 * @param inParams variables to be substituted in the message
	 * @param inThrow the exception that this new exception is wrapping
	 * @param inLoader the in loader
	 */
	public PgMenPolicyExpressionException( String inBundleName, String inKey, Object [] inParams, Throwable inThrow, ClassLoader inLoader ) {
		// Same reordering as above, with the cause placed after the parameters: key, parameters,
		// cause, bundle name, loader.
		super( inKey, inParams, inThrow, inBundleName, inLoader );
	}
	
}
