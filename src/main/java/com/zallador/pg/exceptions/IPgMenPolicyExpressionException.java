/*
 * Empty marker interface, implemented by BasePgMenPolicyExpressionException, for classifying
 * exceptions.
 */
package com.zallador.pg.exceptions;

public interface IPgMenPolicyExpressionException {

}
