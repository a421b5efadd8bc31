package com.zallador.pg.pgmen;

import com.zallador.pg.exceptions.IPgMenException;
import com.zallador.pg.logging.PGLogger;
import com.webmethods.sc.LocalizedException;

/**
 * Every constructor calls appendMandatoryParamToArgs after super, so callers never pass the
 * mandatory log parameter themselves.
 */
public class PgMenException extends LocalizedException implements IPgMenException {

    private static final long serialVersionUID = 1L;

    /**
     * @see com.webmethods.sc.LocalizedException#LocalizedException(String,
     *      Object, Throwable)
     */
    public PgMenException(String msgKey, Object sourceObject, Throwable cause) {
	super(msgKey, sourceObject, cause);
	appendMandatoryParamToArgs();
    }

    /**
     * @see com.webmethods.sc.LocalizedException#LocalizedException(String,
     *      Object[], Object)
     */
    public PgMenException(String msgKey, Object[] braceSubstitutions, Object thrower) {
	super(msgKey, braceSubstitutions, thrower);
	appendMandatoryParamToArgs();

    }

    /**
     * @see com.webmethods.sc.LocalizedException#LocalizedException(String,
     *      Object, String, ClassLoader)
     */
    public PgMenException(String messageKey, Object messageSubstitution, String bundleBaseName, ClassLoader resourceClassLoader) {
	super(messageKey, messageSubstitution, bundleBaseName, resourceClassLoader);
	appendMandatoryParamToArgs();
    }

    /**
     * @see com.webmethods.sc.LocalizedException#LocalizedException(String,
     *      Object[], String, ClassLoader)
     */
    public PgMenException(String inBundleName, String inKey, Object[] inParams, ClassLoader inLoader) {
	// The bundle name comes first here but second in the super call. Swapping the two strings
	// would look up the key in the wrong bundle.
	super(inKey, inParams, inBundleName, inLoader);
	appendMandatoryParamToArgs();
    }

    /**
     * @see com.webmethods.sc.LocalizedException#LocalizedException(String,
     *      Object[], Throwable, String, ClassLoader)
     */
    public PgMenException(String inBundleName, String inKey, Object[] inParams, Throwable inThrow, ClassLoader inLoader) {
	// Differs from the next constructor only by parameter order: the bundle name leads, and the
	// second argument is a String key rather than an Object[].
	super(inKey, inParams, inThrow, inBundleName, inLoader);
	appendMandatoryParamToArgs();
    }

    /**
     * @see com.webmethods.sc.LocalizedException#LocalizedException(String,
     *      Object[], Throwable, String, ClassLoader)
     */
    public PgMenException(String messageKey, Object[] braceSubstitutions, Throwable cause, String bundleBaseName, ClassLoader resourceClassLoader) {
	super(messageKey, braceSubstitutions, cause, bundleBaseName, resourceClassLoader);
	appendMandatoryParamToArgs();
    }

    /**
     * Appends the mandatory log parameter as the last message substitution,
     * so it need not be passed explicitly for every PgMenException thrown.
     */
    private void appendMandatoryParamToArgs() {
	// Whatever substitutions the superclass stored are passed on, and the mandatory parameter is
	// added as the last entry.
	Object[] args = this.getMessageSubstitutions();
	String mandatoryLogParam = "";
	Object[] argsOut = PGLogger.addParam(mandatoryLogParam, args);
	this.setMessageSubstitutions(argsOut);
    }
}
