package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.PgMenException;

/**
 * Policy exception class.
 */
public class PgMenPolicyCreationException extends PgMenException {
	private static final long	serialVersionUID	= 1L;

	/**
	 * Constructor for objects of type PgMenPolicyCreationException.
	 * @param msgKey		message key
	 * @param exceptionThrower	exception thrower
	 * @param exceptionCause	cause of the exception
	 */
	public PgMenPolicyCreationException(String msgKey, Object exceptionThrower, Throwable exceptionCause) {
		super(msgKey, exceptionThrower, exceptionCause);
	}

	/**
	 * Constructor for objects of type PgMenPolicyCreationException.
	 * @param key				message key
	 * @param msgSubstitutions	array of objects to be substituted
	 * @param exceptionThrower	exception thrower
	 */
	public PgMenPolicyCreationException(String key, Object[] msgSubstitutions, Object exceptionThrower) {
		super(key, msgSubstitutions, exceptionThrower);
  }

	/**
	 * Constructor for objects of type PgMenPolicyCreationException.
	 * @param msgKey			message key
	 * @param msgSubstitution   object to be substituted in the message
	 * @param bundleBaseName	bundle base name
	 * @param bundleClassLoader bundle	class loader
	 */
	public PgMenPolicyCreationException(	String msgKey, Object msgSubstitution, String bundleBaseName, ClassLoader bundleClassLoader) {
		super(msgKey, msgSubstitution, bundleBaseName, bundleClassLoader);
	}
	
	/**
	 * Constructor for objects of type PgMenPolicyCreationException.
	 *
	 *
	 * @param inBundleName the in bundle name
	 * @param inKey message key
	 * @param inParams message parameters
	 * @param inLoader the in loader
	 */
	public PgMenPolicyCreationException( String inBundleName, String inKey, Object [] inParams, ClassLoader inLoader ) {
		// The bundle name comes first in this signature but third in the superclass call, which
		// takes key, parameters, bundle name, then loader.
		super( inKey, inParams, inBundleName, inLoader );
	}

	/**
	 * Constructor for objects of type PgMenPolicyCreationException.
	 *
	 *
	 * @param inBundleName the in bundle name
	 * @param inKey message key
	 * @param inParams message parameters
	 * @param inThrow cause of the exception
	 * @param inLoader the in loader
	 */
	public PgMenPolicyCreationException( String inBundleName, String inKey, Object [] inParams, Throwable inThrow, ClassLoader inLoader ) {
		// Same reordering as the four-argument form, with the cause placed after the parameters:
		// key, parameters, cause, bundle name, loader.
		super( inKey, inParams, inThrow, inBundleName, inLoader );
	}
}
