/*
 * Parameter kinds; Enum.valueOf lookups must match these mixed-case names exactly.
 */
package com.zallador.pg.mediators.enforce;

public enum ParameterType {
	httpBasicAuth, apiKey, wssecX509Token, wssecUsernameToken, ipAddressRange, hostNameAddress, oAuth2Token, payloadElement, httpsCertificate
}
