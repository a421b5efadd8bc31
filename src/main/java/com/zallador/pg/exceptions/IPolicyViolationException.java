/*
 * Gives violation exceptions getPolicyName and getDescription, both returning null unless
 * overridden.
 */
package com.zallador.pg.exceptions;

public interface IPolicyViolationException {
  default public String getPolicyName() {
    return null;
  }
  default public String getDescription() {
    return null;
  }
}
