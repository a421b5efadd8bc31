/*
 * Checked exception for an unhealthy state. CODE holds 500, but none of the constructors use it.
 */
package com.zallador.pg.exceptions;

public class HealthCheckUnhealthyException extends Exception {
    private static final long serialVersionUID = 1L;
    public static final int CODE = 500;
    public HealthCheckUnhealthyException(String message) {
        super(message);
    }
    public HealthCheckUnhealthyException(Throwable t) {
        super(t);
    }
    public HealthCheckUnhealthyException(String message, Throwable t) {
        super(message, t);
    }
}
