/*
 * Unchecked exception that carries only a message string, passed straight to RuntimeException.
 */
package com.zallador.pg.exceptions;

public class APIGatewayFilterProcessorException extends RuntimeException {
    public APIGatewayFilterProcessorException(String message) {
        super(message);
    }
}
