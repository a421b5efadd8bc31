/*
 * JAXB-bound holder for an oAuth2Token XML element whose isAccessTokenPresent attribute carries
 * the flag and whose text content is the string set through setUddiKey.
 */
package com.zallador.pg.consumers.utils;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * This is the java class which encapsulates the access token and returns in the service as XML
 */

@XmlRootElement(name = "oAuth2Token")
@XmlAccessorType(XmlAccessType.FIELD)
public class OAuth2Token implements Serializable {
	
	/**
	 * Though package-private, this is still bound, because FIELD access maps every non-static,
	 * non-transient field regardless of visibility.
	 */
	@XmlAttribute
    boolean isAccessTokenPresent;
	
	@XmlValue
	private String value;
	
	public OAuth2Token()
	{
		
	}
	
	public OAuth2Token(boolean intoken)
	{
        isAccessTokenPresent = intoken;
	}
	
	public boolean getIsAccessTokenPresent()
	{
		return isAccessTokenPresent;
	}
	
	
	public void setUddiKey(String uddiKey)
	{
		value = uddiKey;
	}
	
	public String getUddiKey()
	{
		return value;
	}
}
