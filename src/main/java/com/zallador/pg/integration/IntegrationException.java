/*
 * Base of the integration exception hierarchy, built on LocalizedException; each constructor
 * passes a message key, optional format arguments, an optional cause, a bundle name and the class
 * loader used to find that bundle.
 */
package com.zallador.pg.integration;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.LocalizedException;

/**
 * ZallaDor.PG
 * Base exception for all integration exceptions. Extends LocalizedException.
 * 
 * 
 */
public class IntegrationException extends LocalizedException {

	private static final long serialVersionUID = 1L;

    public IntegrationException(Class<?> source, String msg, Object ... args)
    {
        // The bundle name comes from PGLoggingResources for the source class, and the source's
        // class loader is used, so the key resolves in a bundle next to the calling class.
        super(msg, args, PGLoggingResources.getBundleName(source), source.getClassLoader());
    }

	public IntegrationException(Class<?> source, Throwable cause, String msg, Object ... args)
    {
        super(msg, args, cause, PGLoggingResources.getBundleName(source), source.getClassLoader());
    }

	/**
	 * @param msg bundle-relative key
	 * @param cause must not be null
	 */
	public IntegrationException(String bundle, String msg, Throwable cause) {
	    // Passes null for the message arguments, and the bundle is looked up through
	    // IntegrationException's own class loader, not a caller's.
	    super(msg, null, cause, bundle, IntegrationException.class.getClassLoader());
	}

	public IntegrationException(String bundle, String msg, Throwable cause, Object... args) {
	    super(msg, args, cause, bundle, IntegrationException.class.getClassLoader());
	}

}
