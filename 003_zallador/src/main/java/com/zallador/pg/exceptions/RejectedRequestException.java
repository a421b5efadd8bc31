/*
 * Policy-violation subtype for rejected requests, built only from a source class, message key and
 * argument array, with no cause.
 */
package com.zallador.pg.exceptions;

public class RejectedRequestException extends PolicyViolationException implements IRejectedRequestException {
    public RejectedRequestException(Class<?> source, String inKey, Object [] inArgs) {
        super(source, inKey, inArgs);
    }

    private static final long serialVersionUID = 2L;

}
