/*
 * Checked exception with message and cause constructors that exposes CODE 409, matching HTTP
 * Conflict. All the effective-policy exceptions derive from it.
 */
package com.zallador.pg.exceptions;

public class ResourceConflictException extends Exception {
    private static final long serialVersionUID = 1L;
    public static final int CODE = 409;
    public ResourceConflictException(String message) {
        super(message);
    }
    public ResourceConflictException(Throwable t) {
        super(t);
    }
    public ResourceConflictException(String message, Throwable t) {
        super(message, t);
    }
}
