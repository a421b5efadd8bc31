/*
 * Thin wrapper over LocalizedException: every constructor passes its message key, substitutions,
 * cause, bundle name and class loader straight to the matching super constructor. The two
 * constructors that take the bundle name first reorder it so the key still comes first for the
 * superclass.
 */
package com.zallador.pg.pgmen;

import com.webmethods.sc.LocalizedException;

/**
 * Exception thrown by the PG MEN entry-points.
 */
public class PgMenException extends LocalizedException {
    private static final long serialVersionUID = 1L;
    
    public PgMenException(String msgKey, Object exceptionThrower, Throwable exceptionCause) {
        super(msgKey, exceptionThrower, exceptionCause);
    }

    public PgMenException(String msgKey, Object[] msgSubstitutions, Object exceptionThrower) {
        super(msgKey, msgSubstitutions, exceptionThrower);
    }

    public PgMenException(String msgKey, Object msgSubstitution, String bundleBaseName, ClassLoader bundleClassLoader) {
        super(msgKey, msgSubstitution, bundleBaseName, bundleClassLoader);
    }

    /**
     * Bundle name comes first here but is passed to super after the key and parameters;
     * PgMenFactory's error helper builds its exceptions through this constructor.
     */
    public PgMenException(String inBundleName, String inKey, Object[] inParams, ClassLoader inLoader) {
        super(inKey, inParams, inBundleName, inLoader);
    }

    public PgMenException(String inBundleName, String inKey, Object[] inParams, Throwable inThrow, ClassLoader inLoader) {
        super(inKey, inParams, inThrow, inBundleName, inLoader);
    }

    public PgMenException(String msgKey, Object[] msgSubstitutions, Throwable exceptionCause, String bundleBaseName, ClassLoader bundleClassLoader) {
        super(msgKey, msgSubstitutions, exceptionCause, bundleBaseName, bundleClassLoader);
    }
    
}
