/*
 * Writes a text error message into a SOAP fault envelope for SOAP and REST flows. It reads the
 * envelope, a REST-to-SOAP flag and the fault mediator from the properties map, finds or creates
 * the element that will hold the text, fills it from a template, and sets the envelope on the
 * Axis2 context. The requested content type and cache state then decide whether the fault is
 * rewrapped for XML clients, whether the REST cache is updated, or whether the envelope goes to
 * the REST-to-SOAP fault handler.
 */
package com.zallador.pg.mediators.errorprocessing;

import com.zallador.pg.mediators.PGDynamicFaultMediator;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.rest2soap.RESTToSOAPFaultHandler;
import com.zallador.pg.utils.MessageContextUtils;
import com.webmethods.sc.StringUtils;

import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultDetail;
import org.apache.axiom.soap.SOAPFaultReason;
import org.apache.axiom.soap.SOAPFaultText;
import org.apache.axiom.soap.impl.llom.soap11.SOAP11Factory;
import org.apache.axiom.soap.impl.llom.soap12.SOAP12Factory;
import org.apache.synapse.MessageContext;

public class TextMessageHandler implements ErrorMessageHandler {

	@Override
	public SOAPEnvelope handleError(ErrorMessage error, MessageContext synapseCtx, Map<String, Object> properties) throws Exception {
		SOAPEnvelope soapFaultEnvelope = (SOAPEnvelope) properties.get(ErrorProcessingUtils.ERR_HDLR_PROP_ENVELOPE);
		// Unboxing requires the properties map to hold an ERR_HDLR_IS_REST_INVOKE Boolean; a
		// missing entry throws a NullPointerException.
		boolean isRESTToSOAP = (Boolean)properties.get(ErrorProcessingUtils.ERR_HDLR_IS_REST_INVOKE);

		PGDynamicFaultMediator thisClass = (PGDynamicFaultMediator)properties.get(ErrorProcessingUtils.PG_ERROR_HANDLER);
		
		org.apache.axis2.context.MessageContext axis2MsgCtx = MessageContextUtils.getAxis2Context(synapseCtx);

		boolean useSoap11 = (axis2MsgCtx.isSOAP11() ? true : false);

		SOAPFactory soapFactory = (useSoap11 ? new SOAP11Factory() : new SOAP12Factory());

		SOAPFault soapFault = null;
		SOAPFaultReason faultReason = null;
		Object faultElement = null;
		
		// If the mediator finds no fault in the envelope, all processing is skipped and the
		// envelope is returned as given.
		if(thisClass.hasFault(soapFaultEnvelope)){
			SOAPBody soapBody = soapFaultEnvelope.getBody();
    		OMElement omChildElem = soapBody.getFirstElement();
    		
    		// For REST, an existing fault reason becomes the target and its detail is detached. If
    		// no fault was built but the first body child is named Exception, that element becomes
    		// the target instead.
    		if (axis2MsgCtx.isDoingREST())
    		{
    			soapFault = soapBody.getFault();
    			if(soapFault!= null)
    			{
	    			faultReason = soapFault.getReason();
	    			faultElement = faultReason;
	    			
	    			SOAPFaultDetail soapDetail = soapFault.getDetail();
	    			if (faultReason != null && soapDetail != null )
	    			{
	    				soapDetail.detach();
	    			}
    			}
    			else if (omChildElem!= null)
    			{
	    			if ("Exception".equals(omChildElem.getLocalName()))
	    			{
	    				// SOAPFault was not built. keep AXIS fault
	    				faultElement = omChildElem;
	    			}
    			}
    		}
    		// With no target yet, the existing fault and reason are reused or created, so there is
    		// always an element to receive the message.
    		if(faultElement == null)
    		{
    			soapFault = soapBody.getFault();
    			
    			if(soapFault == null){
    				soapFault = soapFactory.createSOAPFault(soapBody);
    			}
    			
    			faultReason = soapFault.getReason();
    			
    			if(faultReason == null){
    				faultReason = soapFactory.createSOAPFaultReason(soapFault);
    			}
    			faultElement = faultReason;
    		}
    		
    		/*
			 * When the request was rejected for the "ANY" consumer, the fault detail
			 * is removed from the response.
			 */
			if(!axis2MsgCtx.isDoingREST()) { // only for SOAP, not REST
	    		Object anyConsumerRejection = null;
	    		org.apache.axis2.context.MessageContext inMsgCtx = (org.apache.axis2.context.MessageContext)axis2MsgCtx
                        .getProperty("axis2.inMsgContext");
	    		if (inMsgCtx != null) {
	    			anyConsumerRejection = inMsgCtx.getProperty("pg.rejection.anyConsumer");
	    		} else {
	    			anyConsumerRejection = axis2MsgCtx.getProperty("pg.rejection.anyConsumer");
	    		}
	    		if (anyConsumerRejection != null) {
	    			SOAPFault fault = soapFaultEnvelope.getBody().getFault();
	    			if (fault != null) {
	    				SOAPFaultDetail detail = fault.getDetail();
	    				if (detail != null) {
	    					detail.detach();
	    				}
	    			}
	    		}
			}
    		

    		String templateMsg=(String)error.get();
    		// An empty template falls back to the defaultErrorMessage entry of the errorProcessing
    		// configuration, which may itself be null.
    		if (StringUtils.isEmpty(templateMsg)) {
    		templateMsg=(String)ErrorProcessingUtils.getGlobalErrorProperty(ErrorProcessingUtils.DEFAULT_ERROR_MESSAGE);
    		}
    		
    		String populatedErrMsg = ErrorProcessingUtils.substituteErrorValues(templateMsg,synapseCtx);
			
			// With SOAP version 2, the text goes into the reason's first text element, created if
			// absent and tagged with the language en.
			if(thisClass.getSoapVersion()==2 && faultReason != null)
			{
				SOAPFaultText faultTxt = faultReason.getFirstSOAPText();			
				if (faultTxt == null)
					faultTxt = ((SOAPFactory) faultReason.getOMFactory()).createSOAPFaultText(faultReason);
    			faultTxt.setLang("en");
    			faultTxt.setText(populatedErrMsg);
			}
			else{
				// for SOAP11, the fault reason and fault text are same objects
				((OMElement)faultElement).setText(populatedErrMsg);
			}		
			
			String formatterType = (String)axis2MsgCtx.getProperty("ContentType");
			// Only these content types count. For example, "application/xml" in any letter case
			// triggers the XML rewrap, but "text/xml" does not.
			boolean isXMLRequestedFromClient = ("application/xml".equalsIgnoreCase(formatterType) ? true : false);// To check if the XML is requested from client
			boolean isJSONAcceptHeader = (("application/json".equals(formatterType) || "application/json/badgerfish".equals(formatterType)) ? true : false);
			
			// flow 4: outgoing fault flow
    		if(axis2MsgCtx.isDoingREST() && axis2MsgCtx.getFLOW() == 4 &&
    				isXMLRequestedFromClient){  // Content-Type: application/xml support

    			// For a REST outgoing fault with XML requested, the target element moves into a
    			// new detail inside the factory's default fault envelope, which replaces the
    			// original.
    			SOAPFaultDetail createdSOAPFaultDetail = soapFactory.createSOAPFaultDetail();

    			createdSOAPFaultDetail.addChild((OMNode) faultElement);
    			soapFaultEnvelope = soapFactory.getDefaultFaultEnvelope();
    			soapFaultEnvelope.getBody().getFault().setDetail(createdSOAPFaultDetail);
    		}

    		axis2MsgCtx.setEnvelope(soapFaultEnvelope);
    		// Outside REST-to-SOAP, for non-XML responses with cached content or a JSON type: a
    		// fault in the body is detached and the cache flag is set to false, and a fault-free
    		// body sets it to true.
    		if (!isXMLRequestedFromClient && (RESTUtil.isContentCached(axis2MsgCtx) || isJSONAcceptHeader) && !isRESTToSOAP) {
    			SOAPBody body = axis2MsgCtx.getEnvelope().getBody();
    			if ( body.hasFault())
    			{
    				body.getFault().detach();
    				RESTUtil.putToCache(axis2MsgCtx, false);
    			}
    			else
    			{
    				RESTUtil.putToCache(axis2MsgCtx, true);
    			}
    		}

    		if (isRESTToSOAP)
    		{
    			RESTToSOAPFaultHandler.handleFault(axis2MsgCtx, soapFaultEnvelope);
    		}
		}

		return soapFaultEnvelope;
	}

}
