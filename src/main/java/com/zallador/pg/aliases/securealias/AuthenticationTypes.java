/*
 * Lists the authentication kinds a secure alias can carry, each bound by JAXB to the same string
 * it keeps as its value.
 */
package com.zallador.pg.aliases.securealias;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * SecureAlias enumerations 
 */
@XmlType(name = "AuthenticationTypes")
@XmlEnum
public enum AuthenticationTypes {

	@XmlEnumValue("httpAuthentication") HTTP_AUTH("httpAuthentication"),
	@XmlEnumValue("ntlmAuthentication") NTLM_AUTH("ntlmAuthentication"),
	@XmlEnumValue("oauth2Authentication") OAUTH2_AUTH("oauth2Authentication"),
	@XmlEnumValue("kerberosOutboundAuthentication") KERBEROS_OUTBOUND_AUTH("kerberosOutboundAuthentication"),
	;
	
	private final String value;

	AuthenticationTypes(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Linear, case-sensitive match on the stored value, so "ntlmAuthentication" gives NTLM_AUTH;
	 * any other string, null included, throws IllegalArgumentException carrying that string.
	 */
	public static AuthenticationTypes fromValue(String v) {
		for (AuthenticationTypes c : AuthenticationTypes.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}	
}
