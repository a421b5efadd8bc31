/*
 * Unchecked exception holding only a message, marked by the empty IPgMenPolicyExpressionException
 * interface.
 */
package com.zallador.pg.exceptions;

public class BasePgMenPolicyExpressionException extends RuntimeException implements IPgMenPolicyExpressionException {

    public BasePgMenPolicyExpressionException(String msg) {
        super(msg);
    }
}
