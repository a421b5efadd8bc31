package com.zallador.pg.exceptions;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.LocalizedException;

/**
 * The Base ProGateway Exception.
 * 
 * This exception will be used as Base/parent object for all other ProGateway Exception classes. 
 * The purpose of this exception is to serve common functionality that other Exceptions will need to use.
 */
public class PGException extends LocalizedException {
    /**
     * Constructor for LocalizedException object
     *
     * @param source
     *            Class that throws this exception
     * @param messageId
     *            Message ID in the MRF
     * @param arguments
     *            Array of objects that will interpolated in message format
     *            strings.
     */
    public PGException(final Class<?> source, final String messageId, final Object ... arguments) {
        // The bundle is chosen from source and loaded through its class loader, so source must not
        // be null.
        super(
            messageId,
            arguments,
            PGLoggingResources.getBundleName(source),
            source.getClassLoader()
        );
        // This runs after super so that the substitutions set by the parent constructor exist
        // before they are extended.
        this.appendMandatoryParamToArgs();
    }

    /**
     * Constructor for LocalizedException object
     *
     * @param source
     *            Class that throws this exception
     * @param t
     *            Original exception that triggered this one
     * @param messageId
     *            Message ID in the MRF
     * @param arguments
     *            Array of objects that will interpolated in message format
     *            strings.
     */
    public PGException(final Class<?> source, final Throwable t, final String messageId,
            final Object ... arguments) {
        super(
            messageId,
            arguments,
            t,
            PGLoggingResources.getBundleName(source),
            source.getClassLoader()
        );
        this.appendMandatoryParamToArgs();
    }

    /**
     * Method is used to add mandatory parameters to the exception messages
     */
    private void appendMandatoryParamToArgs() {
        // Both constructors call this, so every instance carries the mandatory log parameter. The
        // substitutions returned by PGLogger.addParam replace the original ones.
        Object[] args = super.getMessageSubstitutions();
        String mandatoryLogParam = "";
        Object[] argsOut = PGLogger.addParam(mandatoryLogParam, args);
        super.setMessageSubstitutions(argsOut);
    }

    private static final long serialVersionUID = 1L;
}
