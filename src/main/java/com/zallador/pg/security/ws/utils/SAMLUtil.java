/*
 * Converts OpenSAML XML objects to DOM elements and back. During each call it sets a JAXP factory
 * system property to a Xerces implementation, then restores the earlier value, removing the
 * property if it was unset. System properties are JVM-wide, so other threads see the override
 * while it lasts. Both methods print the stack trace and return null if the conversion throws.
 */
package com.zallador.pg.security.ws.utils;

import org.opensaml.DefaultBootstrap;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallerFactory;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.w3c.dom.Element;

public class SAMLUtil
{

	/**
	 * Does not call DefaultBootstrap.bootstrap, so the OpenSAML marshaller configuration must
	 * already be set up, for example by an earlier call to getXMLObjectForElement.
	 */
	public static Element getElementForXMLObject(XMLObject xmlObj)
	{
		Element element = null;
		String jaxpProperty = System.getProperty("javax.xml.parsers.DocumentBuilderFactory");

		// Use the apache xerces document builder while marshalling
		System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
			"org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
		try
		{
			MarshallerFactory marshallerFactory = Configuration.getMarshallerFactory();
			Marshaller marshaller = marshallerFactory.getMarshaller(xmlObj);
			element = marshaller.marshall(xmlObj);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// The restore runs after the catch, so the property is reset whether or not marshalling
		// succeeded.
		if (jaxpProperty == null)
		{
			System.getProperties().remove("javax.xml.parsers.DocumentBuilderFactory");
		}
		else
		{
			System.setProperty("javax.xml.parsers.DocumentBuilderFactory", jaxpProperty);
		}

		return element;
	}

	public static XMLObject getXMLObjectForElement(Element el)
	{
		XMLObject xmlObj = null;
		String schemaProp = "javax.xml.validation.SchemaFactory:http://www.w3.org/2001/XMLSchema";
		String schFactory = System.getProperty(schemaProp);
		System.setProperty(schemaProp, "org.apache.xerces.jaxp.validation.XMLSchemaFactory");
		try
		{
			// Bootstrap runs on every call, so the unmarshaller factory is configured even if
			// nothing else has initialized OpenSAML.
			DefaultBootstrap.bootstrap();
			UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
			Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(el);
			xmlObj = unmarshaller.unmarshall(el);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (schFactory == null)
		{
			System.getProperties().remove(schemaProp);
		}
		else
		{
			System.setProperty(schemaProp, schFactory);
		}
		return xmlObj;
	}

}
