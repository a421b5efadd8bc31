/*
 * JAXB-bound endpoint alias that adds connection settings to the fields it inherits: endpoint
 * value, connection and read timeouts, SOAP optimization and WS-Security header text, and keystore
 * and key alias names. With access type NONE, only annotated fields are bound, each under its
 * hyphenated element name. The accessors are plain get/set pairs with no validation.
 */
package com.zallador.pg.aliases;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With no explicit name, the root element takes the class name in lower camel case,
 * "endpointAlias", which is what the test checks after aliasToDoc.
 */
@XmlRootElement
@XmlType (name = "EndpointAliasType", propOrder =
{ "name", "description", "endPointValue", "connectionTimeout", "readTimeout", "soapOptimzation", "wssHeaders", "keystoreAlias", "keyAlias"})
@XmlAccessorType (XmlAccessType.NONE)
public class EndpointAlias extends AbstractAlias
{
	@XmlElement (name = "endpoint-value")
	String endPointValue;
	
	// Integer rather than int lets an absent element unmarshal as null instead of 0.
	@XmlElement (name = "connection-timeout")
	Integer connectionTimeout;
	
	@XmlElement (name = "read-timeout")
	Integer readTimeout;
	
	// propOrder uses this field name as spelled, so the field and that entry must be renamed
	// together; the XML element name is separate.
	@XmlElement (name = "soap-optimization")
	String soapOptimzation;
	
	@XmlElement (name = "wss-headers")
	String wssHeaders;
	
	@XmlElement(name = "keystore-alias")
	String keystoreAlias;
	
	@XmlElement (name = "key-alias")
	String keyAlias;
	
	public EndpointAlias()
	{
		
	}

	public String getEndPointValue()
    {
    	return this.endPointValue;
    }

	public void setEndPointValue(String value)
	{
		this.endPointValue = value;	
	}
	
	public Integer getConnectionTimeout()
	{
		return connectionTimeout;
	}
	
	public void setConnectionTimeout(Integer connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;	
	}
	
	public Integer getReadTimeout()
	{
		return readTimeout;
	}
	
	public void setReadTimeout(Integer readTimeout)
	{
		this.readTimeout = readTimeout;	
	}
	
	public String getSoapOptimzation()
	{
		return soapOptimzation;
	}
	
	public void setSoapOptimzation(String soapOptimzation)
	{
		this.soapOptimzation = soapOptimzation;	
	}
	
	public String getWssHeaders()
	{
		return wssHeaders;
	}
	
	public void setWssHeaders(String wssHeaders)
	{
		this.wssHeaders = wssHeaders;	
	}
	
	public String getKeystoreAlias()
	{
		return keystoreAlias;
	}
	
	public void setKeystoreAlias(String keystoreAlias)
	{
		this.keystoreAlias = keystoreAlias;
	}
	
	public String getKeyAlias()
    {
    	return keyAlias;
    }

	public void setKeyAlias(String keyAlias)
    {
    	this.keyAlias = keyAlias;
    }
	
}
