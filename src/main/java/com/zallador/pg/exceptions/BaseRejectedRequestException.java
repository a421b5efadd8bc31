/*
 * Policy violation exception with only a message constructor, also marked as
 * IRejectedRequestException.
 */
package com.zallador.pg.exceptions;

public class BaseRejectedRequestException extends BasePolicyViolationException implements IRejectedRequestException {

    public BaseRejectedRequestException(String msg) {
        super(msg);
    }
}
