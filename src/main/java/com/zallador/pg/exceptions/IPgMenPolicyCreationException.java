/*
 * Empty marker interface, implemented by BasePgMenPolicyCreationException, for classifying
 * exceptions.
 */
package com.zallador.pg.exceptions;

public interface IPgMenPolicyCreationException {

}
