/*
 * A JAXB-mapped oAuth2Token element: field access binds the isAccessTokenPresent flag as an
 * attribute and value as the element's text. Only the constructor sets the flag, and the UddiKey
 * accessors read and write the text.
 */
package com.zallador.pg.upgrade;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "oAuth2Token")
@XmlAccessorType(XmlAccessType.FIELD)
public class OAuth2Token {

	@XmlAttribute
	boolean isAccessTokenPresent;

	@XmlValue
	private String value;

	/**
	 * JAXB uses this constructor; it leaves the flag false and the text null.
	 */
	public OAuth2Token() {
	}

	public OAuth2Token(boolean intoken) {
		isAccessTokenPresent = intoken;
	}

	public boolean getIsAccessTokenPresent() {
		return isAccessTokenPresent;
	}

	public void setUddiKey(String uddiKey) {
		value = uddiKey;
	}

	public String getUddiKey() {
		return value;
	}
}
