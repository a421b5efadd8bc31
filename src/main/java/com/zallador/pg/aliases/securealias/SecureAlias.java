/*
 * An alias that carries authentication settings: authType is written as an XML attribute, and
 * credentials and kerberosCredentials follow name and description as nested elements. With access
 * NONE, only annotated fields are bound, so the secure string never appears in JAXB output.
 */
package com.zallador.pg.aliases.securealias;

import com.zallador.pg.aliases.AbstractAlias;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the Secure Alias
 */
@XmlRootElement
@XmlType(name = "SecureAliasType", propOrder = { "name", "description",
		"credentials", "kerberosCredentials" })
@XmlAccessorType(XmlAccessType.NONE)
public class SecureAlias extends AbstractAlias {

	// The attribute text is the XmlEnumValue, for example oauth2Authentication; a null type leaves
	// the attribute out.
	@XmlAttribute
	AuthenticationTypes authType;

	@XmlElement
	Credentials credentials;	
	
	@XmlElement
	KerberosCredentials kerberosCredentials;
	
	 /* not mapped by JAXB; written as secure-string by AliasMarshallListener */	
	String secureString;

	public AuthenticationTypes getAuthType() {
		return authType;
	}

	public void setAuthType(AuthenticationTypes type) {
		this.authType = type;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	public void setCredentials(Credentials credentials) {
		this.credentials = credentials;
	}

	public KerberosCredentials getKerberosCredentials() {
		return kerberosCredentials;
	}

	public void setKerberosCredentials(KerberosCredentials kerberosCredentials) {
		this.kerberosCredentials = kerberosCredentials;
	}

	// Stays null after unmarshalling unless it is set through setSecureString, because JAXB does
	// not bind this field.
	public String getSecureString() {
		return secureString;
	}	
	
	public void setSecureString(String secureStr) {
		this.secureString = secureStr;
	}
	
	

}
