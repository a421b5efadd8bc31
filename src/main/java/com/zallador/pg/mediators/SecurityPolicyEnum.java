/*
 * Selects which policy template file RampartPolicyGenerator loads.
 */
package com.zallador.pg.mediators;

public enum SecurityPolicyEnum {
EmptyPolicy,KerberosOverTransport,UsernameToken;

}
