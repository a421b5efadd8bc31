package com.zallador.pg.axisfree.builder;

import java.io.InputStream;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.MessageContext;

/**
 * Embodies the main contract of Axis-free builders
 */
public interface AxisFreeBuilder {
	/**
	 * Create the OMElements from the inputStream
	 * 
	 * @param inputStream
	 *            of message
	 * @param contentType
	 *            as defined by the content type handler
	 * @param messageContext
	 *            the message context
	 * @return the root OMElement (document node) -- could be null
	 */
	public OMElement processDocument(InputStream inputStream, String contentType, MessageContext messageContext);
}
