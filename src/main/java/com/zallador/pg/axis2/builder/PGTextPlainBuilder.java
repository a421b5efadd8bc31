/*
 * Turns a plain-text request into a SOAP 1.2 envelope whose body holds a single "text" element
 * with prefix "pg". That element contains the whole decoded payload as one CDATA section. An
 * IOException while reading becomes an AxisFault.
 */
package com.zallador.pg.axis2.builder;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamConstants;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMText;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.builder.Builder;
import org.apache.axis2.builder.BuilderUtil;
import org.apache.axis2.context.MessageContext;
import org.apache.commons.io.IOUtils;

/**
 * Builder that converts a plain text message into a SOAP envelope whose
 * body holds the text as CDATA.
 */
public class PGTextPlainBuilder implements Builder {
    @Override
    public OMElement processDocument(InputStream inputStream, String contentType,
                                     MessageContext messageContext) throws AxisFault {
    	OMElement result = null;
		try {
    		// The charset comes from the content type's parameter; when it is null, IOUtils falls
    		// back to the platform default encoding.
    		String charSetEnc = BuilderUtil.getCharSetEncoding(contentType);
    		String theString = IOUtils.toString(inputStream, charSetEnc);

    		SOAPFactory soapFactory = OMAbstractFactory.getSOAP12Factory();
    		SOAPEnvelope soapEnvelope = soapFactory.getDefaultEnvelope();
    		// Created detached and only attached to the body after its text is added.
    		OMElement newElement = soapFactory.createOMElement("text", soapFactory.createOMNamespace("http://mediator.example", "pg"));
    		
    		// CDATA lets characters such as < and & pass through without escaping.
    		OMText omText = soapFactory.createOMText(newElement, theString, XMLStreamConstants.CDATA);
    		newElement.addChild(omText);
			soapEnvelope.getBody().addChild(newElement);
			
			result = soapEnvelope;

		} catch (IOException e) {
			throw AxisFault.makeFault(e);
		}
    	return result;
    }
}
