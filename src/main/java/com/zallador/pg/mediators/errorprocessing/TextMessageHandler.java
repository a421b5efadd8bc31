package com.zallador.pg.mediators.errorprocessing;

import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.mediators.PGDynamicFaultMediator;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.rest2soap.RESTToSOAPFaultHandler;
import com.webmethods.sc.StringUtils;

import java.util.Map;

import org.apache.axiom.om.OMElement;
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

	/**
	 * properties must hold the envelope, a Boolean under is.rest (a missing value fails on
	 * unboxing) and the fault mediator.
	 */
	@Override
	public SOAPEnvelope handleError(ErrorMessage error,
			MessageContext synapseCtx, Map<String, Object> properties)
			throws Exception {

		SOAPEnvelope soapFaultEnvelope=(SOAPEnvelope)properties.get(ErrorProcessingUtils.ERR_HDLR_PROP_ENVELOPE);
		boolean isRESTToSOAP = (Boolean) properties.get( ErrorProcessingUtils.ERR_HDLR_IS_REST_INVOKE);
		PGDynamicFaultMediator faultMediator = (PGDynamicFaultMediator) properties.get(ErrorProcessingUtils.PG_ERROR_HANDLER);
		
		org.apache.axis2.context.MessageContext axis2MsgCtx = ConsumerUtil.getAxis2Context(synapseCtx);
		boolean useSoap11 = axis2MsgCtx.isSOAP11();

		// The factory matches the inbound SOAP version and is used only when a Fault or Reason has
		// to be created.
		SOAPFactory soapFactory = useSoap11 ? new SOAP11Factory() 
										: new SOAP12Factory();
		
		// Get the fault
		SOAPFault soapFault = null;
		SOAPFaultReason faultReason = null;
		Object faultNode = null;
		// Everything below, including REST-to-SOAP handling, runs only when the envelope already
		// carries a fault. Otherwise the envelope is returned untouched.
		if( faultMediator.hasFault( soapFaultEnvelope)) {
			SOAPBody soapBody = soapFaultEnvelope.getBody();
			
			OMElement omChildElem = soapBody.getFirstElement();
			
			// First perform the REST checks
			if( axis2MsgCtx.isDoingREST() ) {
				soapFault = soapBody.getFault();
				if (soapFault!=null){
					faultReason  = soapFault.getReason();
					faultNode = faultReason ;
					
					SOAPFaultDetail soapDetail = soapFault.getDetail();
					
					if( faultReason!= null && soapDetail != null) {
						// Detach the detail from the SOAP fault so that only the reason is kept
						soapDetail.detach();
					}

					
				} else {
					if( omChildElem != null && "Exception".equals( omChildElem.getLocalName() )) {
						faultNode = omChildElem;
					} 
				}
			}
				
			// if we do not have a 'Reason' node in the Fault or a sibling 
			// 'Exception' child node in the Body, then do a manual creation.
			if( faultNode == null) {
				soapFault = soapBody.getFault();
				if (soapFault==null) {
					soapFault = soapFactory.createSOAPFault(soapBody);
				}
				// Create a 'Reason' node if the fault has none, and set the error contents there.
				faultReason  = soapFault.getReason();
				if (faultReason ==null)
					faultReason = soapFactory.createSOAPFaultReason(soapFault);
				faultNode = faultReason ;
			}
			
			String templateMsg = (String)error.get();
			if( StringUtils.isEmpty( templateMsg ))
				templateMsg = PGDynamicFaultMediator.getServiceGlobalCfg().getFaultReason();
		
			String populatedErrMsg = ErrorProcessingUtils.substituteErrorValues(templateMsg, synapseCtx);
			
			// SOAP 1.2 keeps the reason in a lang-tagged Text child, created if missing. Otherwise the text is set
			// directly on faultNode, which may be the Reason or an Exception element.
			if (faultMediator.getSoapVersion()==2 && faultReason != null) {
				SOAPFaultText faultTxt = faultReason.getFirstSOAPText();
				if (faultTxt == null)
					faultTxt = ((SOAPFactory) faultReason.getOMFactory()).createSOAPFaultText(faultReason);
				faultTxt.setLang("en");
				faultTxt.setText( populatedErrMsg);
			} else {
				((OMElement) faultNode).setText( populatedErrMsg);
			}
			
			axis2MsgCtx.setEnvelope(soapFaultEnvelope);
			
			String formatterType = (String)axis2MsgCtx.getProperty("ContentType");
			// Both JSON formatter types count as a JSON client.
			boolean isJSONAcceptHeader = ("application/json".equals(formatterType) || "application/json/badgerfish".equals(formatterType));
					
			boolean isCached =  RESTUtil.isContentCached(axis2MsgCtx);
			
			// For cached or JSON responses outside REST-to-SOAP, the fault element is detached so
			// that only its text content is left in the body.
			if( (isCached || isJSONAcceptHeader) && !isRESTToSOAP){
				SOAPBody body = axis2MsgCtx.getEnvelope().getBody();
				
				// If the envelope has fault, then delete it from the body.
				if( body.hasFault() ) {
					body.getFault().detach();
					RESTUtil.putToCache(axis2MsgCtx,false);
				} else{
					RESTUtil.putToCache(axis2MsgCtx,true);
				}
			}
		// This sits inside the hasFault block, so it never runs for envelopes without a fault.
		if(isRESTToSOAP){
			RESTToSOAPFaultHandler.handleFault(axis2MsgCtx, soapFaultEnvelope);
		}

		
		}
		
		return soapFaultEnvelope;
	}


}
