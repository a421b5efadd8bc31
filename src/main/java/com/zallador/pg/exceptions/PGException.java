package com.zallador.pg.exceptions;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.LocalizedException;

/**
 * Base Policy Gateway exception.
 * 
 *  The above class is a specific implementation of the LocalizedException 
 *  and serves as the base class for the application's exceptions. 
 * 
 *
 */
public class PGException extends LocalizedException {

	private static final long serialVersionUID = 1L;

    public PGException(Class<?> source, String msg, Object ... args)
    {
        // The bundle name and the class loader both come from source, so the key is looked up
        // beside that class.
        super(msg, args, PGLoggingResources.getBundleName(source), source.getClassLoader());
    }

    
	public PGException(Class<?> source, Throwable cause, String msg, Object ... args)
    {
        super(msg, args, cause, PGLoggingResources.getBundleName(source), source.getClassLoader());
    }

	/**
	 * @param bundle bundle name
	 * @param msg bundle-relative message key
	 */
	public PGException(String bundle, String msg)
	{
		// The String-bundle forms use PGException's own class loader, so the bundle must be
		// visible to it.
		super(msg, bundle, PGException.class.getClassLoader());
	}

	/**
	 * @param args exception message arguments
	 * @param bundle bundle name
	 * @param msg bundle-relative message key
	 */
	public PGException(String bundle, String msg, Object ... args)
	{
		super(msg, args, bundle, PGException.class.getClassLoader());
	}

	/**
	 * @param bundle bundle name
	 * @param msg bundle-relative key
	 * @param cause	must not be null
	 */
	public PGException(String bundle, String msg, Throwable cause)
	{
		// Only the cause is passed; no message arguments.
		super(msg, null, cause, bundle, PGException.class.getClassLoader());
	}


	/**
	 * @param msg bundle-relative message key
	 */
	public PGException(Class<?> source, String bundle, String msg)
	{
		// source is unused here. A call with a class and two strings picks this bundle/key form,
		// not key plus one argument.
		super(msg, bundle, PGException.class.getClassLoader());
	}

	/**
	 * @param msg bundle-relative key
	 * @param cause must not be null
	 */
	public PGException(Class<?> source, String bundle, String msg, Throwable cause)
	{
		super(msg, cause, bundle, PGException.class.getClassLoader());
	}


	/**
	 * @param msg bundle-relative message key
	 * @param args message arguments
	 */
	public PGException(Class<?> source, String bundle, String msg, Object ... args)
	{
		// Unlike the two forms above, this one loads with source's class loader.
		super(msg, args, bundle, source.getClassLoader());
	}
}

/**
 * End of PGException.java
 */
