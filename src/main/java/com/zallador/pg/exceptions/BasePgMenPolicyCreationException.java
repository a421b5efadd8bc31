/*
 * Unchecked exception holding only a message, marked by the empty IPgMenPolicyCreationException
 * interface.
 */
package com.zallador.pg.exceptions;

public class BasePgMenPolicyCreationException extends RuntimeException implements IPgMenPolicyCreationException {

    public BasePgMenPolicyCreationException(String msg) {
        super(msg);
    }
}
