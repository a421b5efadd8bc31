/*
 * Substitutes keywords in an XML error template, parses it into an element and places it in the
 * fault envelope from the properties map. Synapse contexts backed by Axis2 go through
 * handleAxisWay. For other contexts, every body child is removed and the error element becomes the
 * only body content.
 */
package com.zallador.pg.mediators.errorprocessing;

import com.zallador.pg.utils.MessageContextUtils;

import java.util.Iterator;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFaultDetail;
import org.apache.axiom.soap.impl.llom.soap11.SOAP11Factory;
import org.apache.axiom.soap.impl.llom.soap12.SOAP12Factory;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class XMLErrorMessageHandler implements ErrorMessageHandler {

	@Override
	public SOAPEnvelope handleError(ErrorMessage error, MessageContext synapseCtx, Map<String, Object> properties) throws Exception {
		SOAPEnvelope soapFaultEnvelope = (SOAPEnvelope) properties.get(ErrorProcessingUtils.ERR_HDLR_PROP_ENVELOPE);

		String xmlError = (String) error.get();
		String substitutedXmlError = ErrorProcessingUtils.substituteErrorValues(xmlError,synapseCtx);
		
		// A template that is not well-formed XML makes this parse throw, and the exception
		// propagates out of handleError.
		OMElement errorXML = AXIOMUtil.stringToOM(substitutedXmlError);
		
		MessageContextUtils.ContextWrapper contextWrapper = MessageContextUtils.createContextWrapper(synapseCtx);
		if(contextWrapper.isAxisContext()){
			soapFaultEnvelope = handleAxisWay(errorXML, synapseCtx, soapFaultEnvelope);	
		}else{
			Iterator<?> allChildren = soapFaultEnvelope.getBody().getChildren();					
			while (allChildren.hasNext()) {
				allChildren.next();
				allChildren.remove();
			}					
			soapFaultEnvelope.getBody().addChild(errorXML);
		}

		return soapFaultEnvelope;
	}
	
	/**
	 * In the outgoing fault flow, or after an ANY-consumer rejection, the error becomes the detail
	 * of a new default fault envelope matching the context's SOAP version, and the passed envelope
	 * is discarded. Otherwise the passed envelope's body is emptied and refilled with the error.
	 */
	private SOAPEnvelope handleAxisWay(OMElement errorXML, MessageContext synapseCtx, SOAPEnvelope soapFaultEnvelope){
		org.apache.axis2.context.MessageContext axis2MsgCtx = ((Axis2MessageContext) synapseCtx)
		        .getAxis2MessageContext();
		Object anyConsumerRejection = axis2MsgCtx.getProperty("pg.rejection.anyConsumer");
		// flow 4: outgoing fault flow
		if (axis2MsgCtx.getFLOW() == 4 || anyConsumerRejection != null) {
			boolean useSoap11 = (axis2MsgCtx.isSOAP11() ? true : false);

			SOAPFactory soapFactory = (useSoap11 ? new SOAP11Factory() : new SOAP12Factory());
			SOAPFaultDetail createdSOAPFaultDetail = soapFactory.createSOAPFaultDetail();
			createdSOAPFaultDetail.addChild(errorXML);
			SOAPEnvelope defaultFaultEnvelope = soapFactory.getDefaultFaultEnvelope();

			defaultFaultEnvelope.getBody().getFault().setDetail(createdSOAPFaultDetail);

			return defaultFaultEnvelope;
		}
		else {
			// Removing through the iterator lets the body be cleared while it is being traversed.
			Iterator<?> allChildren = soapFaultEnvelope.getBody().getChildren();					
			while (allChildren.hasNext()) {
				allChildren.next();
				allChildren.remove();
			}					
			soapFaultEnvelope.getBody().addChild(errorXML);					
			return soapFaultEnvelope;
		}
	}
}
