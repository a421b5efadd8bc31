/*
 * Localized exception for deployment failures; both constructors hand the source class, optional
 * cause, message id and arguments unchanged to PGException.
 */
package com.zallador.pg.exceptions;

public class DeploymentException extends PGException {
    public DeploymentException(Class<?> source, String msg, Object ... args) {
        super(source, msg, args);
    }

    public DeploymentException(Class<?> source, Throwable cause, String msg, Object ... args) {
        super(source, cause, msg, args);
    }

    private static final long serialVersionUID = 2L;

}
