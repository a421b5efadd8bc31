/*
 * Replaces the body of the fault envelope with an XML error built from a template. Placeholders
 * are substituted, the string is parsed into an element, the existing body children are removed,
 * and the element becomes the only child. The envelope is changed in place and also returned.
 */
package com.zallador.pg.mediators.errorprocessing;

import java.util.Iterator;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.llom.util.AXIOMUtil;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.synapse.MessageContext;

public class XMLErrorMessageHandler implements ErrorMessageHandler {

	@Override
	public SOAPEnvelope handleError(ErrorMessage error, MessageContext synapseCtx, Map<String, Object> properties) throws Exception {
		
		SOAPEnvelope soapFaultEnvelope = (SOAPEnvelope)properties.get(ErrorProcessingUtils.ERR_HDLR_PROP_ENVELOPE);
		String xmlError =(String) error.get();
		
		String substitutedXmlError = ErrorProcessingUtils.substituteErrorValues(xmlError, synapseCtx);
		
		// Parsing happens before the body is cleared, so a template that is not well-formed XML
		// throws and leaves the body untouched.
		OMElement errorXML = AXIOMUtil.stringToOM(substitutedXmlError);
			
		// Remove the current children of the body
		Iterator allChildren = soapFaultEnvelope.getBody().getChildren();
		while( allChildren.hasNext()) {
			OMElement child = (OMElement)allChildren.next();
			// Checkstyle: IteratorNext OFF
			allChildren.remove();
			// Checkstyle: IteratorNext ON
		}
				
		soapFaultEnvelope.getBody().addChild(errorXML);
		return soapFaultEnvelope;
	}

}
