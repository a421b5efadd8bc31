/*
 * Unchecked exception pairing an int status code with a status message. The message also goes to
 * RuntimeException, so getMessage returns the same text.
 */
package com.zallador.pg.exceptions;

public class FreeForeverProcessorException extends RuntimeException {
    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    int statusCode;
    String statusMessage;


    public FreeForeverProcessorException(int _statusCode, String _statusMessage) {
        super(_statusMessage);
        statusCode = _statusCode;
        statusMessage = _statusMessage;
    }


}
