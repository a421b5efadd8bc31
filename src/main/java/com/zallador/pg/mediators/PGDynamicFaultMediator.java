/*
 * Builds the fault response for SOAP and REST-in-SOAP-stack services as a SOAP envelope on the
 * Axis2 context. mediate first readdresses the message to FaultTo or ReplyTo and links it to the
 * request ID, while makeFaultFromAxis2 starts from a bare Axis2 context and copies its failure
 * into error properties. Both entry points then pick the response content type from the Accept
 * header and call makeFault. makeFault uses either the provider's native fault or a default fault
 * rewritten by a configured error handler, then strips credentials and installs the envelope. A
 * processed flag kept by the base class makes later calls skip the work, and each public entry
 * point ends with resetForNextThread.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.axis2.PGAxis2MessageContext;
import com.zallador.pg.axis2.contenttype.DefaultContentTypeHandler;
import com.zallador.pg.mediators.errorprocessing.ErrorMessage;
import com.zallador.pg.mediators.errorprocessing.ErrorMessageHandler;
import com.zallador.pg.mediators.errorprocessing.ErrorMessagesManager;
import com.zallador.pg.mediators.errorprocessing.ErrorProcessingUtils;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFaultCode;
import org.apache.axiom.soap.SOAPFaultReason;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.impl.llom.soap11.SOAP11Factory;
import org.apache.axiom.soap.impl.llom.soap12.SOAP12Factory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.RelatesTo;
import org.apache.axis2.description.AxisService;
import org.apache.rampart.RampartException;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

/**
 * Mediates an incoming Fault.
 * Can deal either with SOAP or REST faults.
 */

@SupportedServiceTypes({ ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK })
public class PGDynamicFaultMediator extends PGDynamicFaultMediatorBase {
	
	public PGDynamicFaultMediator(OMElement omFaultMediatorConfig, String serviceName) {
		super(omFaultMediatorConfig, serviceName);
	}
	
	@Override
	public boolean mediate(MessageContext synCtx) {
		
		// The cast requires an Axis2-backed Synapse context; any other implementation fails here
		// with a ClassCastException.
		org.apache.axis2.context.MessageContext axis2MsgCtx = ((Axis2MessageContext)synCtx).getAxis2MessageContext();
		final boolean useSoap11 = axis2MsgCtx.isSOAP11();
		// The factory matches the request's SOAP version and is only used below, to create a
		// missing fault Reason.
		SOAPFactory soapFactory = useSoap11 ? new SOAP11Factory() : new SOAP12Factory();
		
		// Setting the FaultTo or ReplyTo as To EPR for Fault Message
		
        if (synCtx.getFaultTo() != null) {
            synCtx.setTo(synCtx.getFaultTo());
        } else if (synCtx.getReplyTo() != null) {
            synCtx.setTo(synCtx.getReplyTo());
        } else {
            // With neither FaultTo nor ReplyTo set, To is cleared; otherwise it would still hold
            // the request's destination.
            synCtx.setTo(null);
        }
        
        if (synCtx.getMessageID() != null) {
            // Correlates the fault with the incoming message, but only when the request carried a
            // message ID.
            RelatesTo relatesTo = new RelatesTo(synCtx.getMessageID());
            synCtx.setRelatesTo(new RelatesTo[] { relatesTo });
        }
        
        // This must run before makeFault: a default error message with its own content type
        // overwrites the Accept-based messageType and ContentType set here, so the configured type
        // wins.
        setContextBeforeSendingFaultUsingAccept(axis2MsgCtx, synCtx);
        
        // makeFault returns false only when installing the envelope throws, so the base-class
        // fault mediation acts as a fallback. An already processed fault returns true and skips
        // the fallback.
        boolean faultProcessed = makeFault(axis2MsgCtx, synCtx);
        if (!faultProcessed) {
        	faultProcessed = super.mediate(synCtx);
        	if (faultProcessed) {
	    		SOAPEnvelope soapFault = synCtx.getEnvelope();
                SOAPFaultReason faultReason = soapFault.getBody().getFault().getReason();
                if (faultReason == null) {
                	// A fault without a Reason element gets one, so the text can be set on it
                	// below.
                	faultReason = soapFactory.createSOAPFaultReason(soapFault.getBody().getFault());
                }
                // With no reason value configured for this mediator, the global fault reason text
                // replaces whatever reason the base mediation produced.
                if (StringUtils.isEmpty(getFaultReasonValue())) {
                	faultReason.setText(getServiceGlobalCfg().getFaultReason());
                }
                // Error values from synCtx are substituted into the final reason text, whichever
                // source it came from.
                faultReason.setText(ErrorProcessingUtils.substituteErrorValues(faultReason.getText(), synCtx)); 
        	}
        }
		
	    // Runs on every path, including the fallback.
	    resetForNextThread();
		
		return faultProcessed;
	}
	
	// Entry point for callers holding only an Axis2 context: it is wrapped in a
	// PGAxis2MessageContext built from the gateway's configuration and environment. Unlike
	// mediate, this path leaves To and RelatesTo unchanged.
	public boolean makeFaultFromAxis2(org.apache.axis2.context.MessageContext axis2MsgCtx) {
		
		MessageContext synCtx = new PGAxis2MessageContext(axis2MsgCtx, PolicyGateway.getPGConfiguration(), PolicyGateway.getPGSynapseEnvironment());
		
		boolean faultProcessed = makeFaultFromAxis2(axis2MsgCtx, synCtx);
		
		resetForNextThread();
		
		return faultProcessed;
	}
	
	public boolean makeFaultFromAxis2(org.apache.axis2.context.MessageContext axis2MsgCtx,
			MessageContext synCtx) {

		// The failure reason is copied into synCtx as a fixed code "00000", the extracted message,
		// the full stack trace text and the exception itself, so later error processing can read
		// them from synCtx.
		Exception e = axis2MsgCtx.getFailureReason();
		if (e != null) {
			String eMsg = PGMediatorFaultHandler.extractFaultMessage(e);
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			synCtx.setProperty("ERROR_CODE", "00000");
			synCtx.setProperty("ERROR_MESSAGE", eMsg);
			synCtx.setProperty("ERROR_DETAIL", result.toString());
			synCtx.setProperty("ERROR_EXCEPTION", e);
		}
		
		setContextBeforeSendingFaultUsingAccept(axis2MsgCtx, synCtx);
        
        return makeFault(axis2MsgCtx, synCtx);
	}
	
	// Chooses the fault's response content type. Only services whose AxisService lacks the
	// "pg.soapservice" parameter are changed; a null service changes nothing. Every exception is
	// logged with the correlation ID and service name and is never rethrown.
	private void setContextBeforeSendingFaultUsingAccept(org.apache.axis2.context.MessageContext axis2MsgCtx, MessageContext synCtx) {
		
		// Setting the Content-Type header of the response message
		try {
			DefaultContentTypeHandler cntTypeHdlr = (DefaultContentTypeHandler)ConfigUtil.getInstance().getBean("defaultContentTypeHandler");
			AxisService axisService = axis2MsgCtx.getAxisService();
			boolean shldChangeAccept = false;
			if (axisService != null) {
				// Axis services have a parameter to indicate if this is a SOAP service here
				// If it is a SOAP service then changing the Accept-Header needs to be "avoided"
				Object parameterValue = axisService.getParameterValue("pg.soapservice");
				shldChangeAccept = (parameterValue == null);
			}
			if (shldChangeAccept) {
				String serviceName = axisService.getName();
				String defaultResponseContentTypeForService = cntTypeHdlr.getDefaultResponseContentTypeForService(serviceName);
				String formatterType = ErrorProcessingUtils.getAcceptHeader(axis2MsgCtx);
				// A missing or wildcard Accept-Header is replaced by the service default or JSON
				if (formatterType == null || (formatterType.equals("*/*"))) {
					if (defaultResponseContentTypeForService != null) {
						formatterType = defaultResponseContentTypeForService;
					}
					else {
						formatterType = "application/json";
					}
				}
			if(formatterType!=null) {
				axis2MsgCtx.setProperty("messageType",formatterType);
				axis2MsgCtx.setProperty("ContentType", formatterType);
				synCtx.setProperty("messageType",formatterType);
			}
			
			SOAPEnvelope providerFault = (SOAPEnvelope)synCtx.getProperty("$NATIVE_PROVIDER_ERROR");
			// When the native provider fault will not be sent, the context is put into RESTUtil's
			// cache; an AxisFault from that call is ignored.
			boolean sendNativeFaultForThisRequest = sendNativeFault(providerFault);
			if (!sendNativeFaultForThisRequest) {
			// sendNativeProviderFault not set to true, any content-type cannot affect the logic here any longer
				try {
					RESTUtil.putToCache(axis2MsgCtx, true);
				}
				catch (AxisFault e) {}
			}
			
			if (logger.isTraceEnabled ()) {
				String contentTypeFromProvider = (String)axis2MsgCtx.getProperty("ContentType");
				logger.trace("0110.0021", new Object[] { pgUgen.getCorrelationIDFromMsgCntx (axis2MsgCtx), serviceName, contentTypeFromProvider, formatterType } );
			}
			}
		} catch (Exception e) {
			AxisService as = axis2MsgCtx.getAxisService();
			String name = (as == null) ? "null" : as.getName();
			logger.error("0070.0121", new Object[] {
					pgUgen.getCorrelationIDFromMsgCntx(axis2MsgCtx),
					e.getMessage(), name }, e);

		}
	}
	
	// Returns true at once when the processed flag is already set. Otherwise the flag is false,
	// and the method returns true only once the envelope is installed.
	private boolean makeFault(org.apache.axis2.context.MessageContext axis2MsgCtx, MessageContext synCtx) {
		boolean faultProcessed = true;
		boolean isRESTToSOAP = (axis2MsgCtx.getProperty("pg:convertToSoap") != null);
		ErrorMessagesManager faultManager = (ErrorMessagesManager)ConfigUtil.getInstance().getBean("errorMessagesManager");
		if (!isFaultProcessed()) {
			SOAPEnvelope soapFaultEnvelope = null;
			faultProcessed = false;
			SOAPEnvelope providerFault = (SOAPEnvelope)synCtx.getProperty("$NATIVE_PROVIDER_ERROR");
			boolean sendNativeFaultForThisRequest = sendNativeFault(providerFault);
			// A default envelope is built only when there is no provider fault. If the native
			// fault is sent, providerFault is non-null, so this default is never computed and then
			// dropped.
			if (providerFault == null) {
				soapFaultEnvelope = getDefaultFaultEnvelope(axis2MsgCtx, synCtx);
			}
			if (sendNativeFaultForThisRequest) {
				soapFaultEnvelope = providerFault;
			}
			else {
				try {
					// Covers the case where a provider fault exists but is not sent natively, so
					// the default envelope is still needed.
					if (soapFaultEnvelope == null) {
						soapFaultEnvelope = getDefaultFaultEnvelope(axis2MsgCtx, synCtx);
					}
					// The Accept header is used as an exact key into errorCriterias.
					// "application/json" finds a criterion keyed "application/json", but
					// "application/json, text/plain" does not.
					String contentType = ErrorProcessingUtils.getAcceptHeader(axis2MsgCtx);
					// The handler receives the current envelope, whether this is a REST-to-SOAP
					// call (pg:convertToSoap present) and this mediator, and returns the envelope
					// to use.
					Map<String, Object> properties = new HashMap<String, Object> ();
					properties.put("envelope", soapFaultEnvelope);
					properties.put("is.rest", isRESTToSOAP);
					properties.put("pg.error.handler", this);
					ErrorMessage errorMessage = errorCriterias.get(contentType);
					if (errorMessage != null) {
						ErrorMessageHandler errorHandler = faultManager.getApplicableErrorMessageHandler(contentType);
						soapFaultEnvelope = errorHandler.handleError(errorMessage, synCtx, properties);
					}
					else if (defaultErrorMessage != null) {
						// The default message's handler is chosen by the message's own content
						// type, not by the Accept header.
						String defaultMessageContentType = defaultErrorMessage.getContentType();
						ErrorMessageHandler errorHandler = faultManager.getApplicableErrorMessageHandler(defaultMessageContentType);
						soapFaultEnvelope = errorHandler.handleError(defaultErrorMessage, synCtx, properties);
						// change this content type (so that the formatting can be applied in the pipe if needed)
						// for example for a service that did not send any payload (error yes but no payload)
						// 204 Not Content errors for instance
						if (!"default".equals(defaultMessageContentType)) {
							axis2MsgCtx.setProperty("ContentType", defaultMessageContentType);
							axis2MsgCtx.setProperty("messageType", defaultMessageContentType);
							synCtx.setProperty("messageType", defaultMessageContentType);
						}
					}
					// The SOAP header of the fault is removed before sending.
					SOAPHeader soapHeader = soapFaultEnvelope.getHeader();
					if (soapHeader != null) {
						soapHeader.detach();
					}
					// remove the service-related header
					Map headers = (Map)axis2MsgCtx.getProperty("TRANSPORT_HEADERS");
					if (headers != null) {
						HttpUtils.removeHeader(headers, "x-CentraSite-APIKey");
						String customApiKeyHeader = PolicyGateway.getInstance().getCustomApiKeyHeader();
						if (StringUtils.isNotEmpty(customApiKeyHeader)) {
							HttpUtils.removeHeader(headers, customApiKeyHeader);
						}
						HttpUtils.removeHeader(headers, "Authorization");
					}
					// Take the SOAP Fault Code from the axis fault
					Exception e = axis2MsgCtx.getFailureReason();
					// The code of an AxisFault failure overwrites the fault Code text. This
					// happens only when the envelope has a Fault and the AxisFault carries a code.
					if (e instanceof org.apache.axis2.AxisFault) {
						org.apache.axis2.AxisFault afe = (org.apache.axis2.AxisFault) e;
						QName faultCode = afe.getFaultCode();
						if (soapFaultEnvelope.getBody().getFault() != null) {
							SOAPFaultCode faultCodeE = soapFaultEnvelope
									.getBody().getFault().getCode();
							if (faultCode != null) {
								faultCodeE.setText(faultCode);
							}
						}
					}
				} catch (Exception e) {
					AxisService as = axis2MsgCtx.getAxisService();
					String name = (as == null) ? "null" : as.getName();
					logger.error("0070.0121", new Object[] {
							pgUgen.getCorrelationIDFromMsgCntx(axis2MsgCtx),
							e.getMessage(), name }, e);
				}
			}
			try {
				// Also reached for the native provider fault, which is installed unchanged.
				axis2MsgCtx.setEnvelope(soapFaultEnvelope);    
				// Marks the fault as processed on the Axis2 context, separate from this mediator's
				// own flag.
				axis2MsgCtx.setProperty("$IS.SERVICE.FAULT.PROCESSED", "true");
				
				// Sometimes during the pipeline execution,there might be Rampart Exceptions which get added as failure reasons for axis2 message contexts.
				// Also Rampart gets to know of errors using detail messages instead of just through gross error handling as in other modules.
				// The Rampart detail is only logged for debugging and then cleared.

				Exception failureExc = axis2MsgCtx.getFailureReason();
				if(failureExc instanceof org.apache.axis2.AxisFault && ((RemoteException)failureExc).detail instanceof RampartException){
					RemoteException re = (RemoteException)failureExc;
					if(logger.isTraceEnabled()){
					String msg = PGMediatorFaultHandler.getStackTrace(failureExc);
					AxisService axisService=axis2MsgCtx.getAxisService();
					String sname = axisService!=null?axisService.getName():"";
					logger.trace("0070.0120", new Object[] { pgUgen.getCorrelationIDFromMsgCntx(axis2MsgCtx), sname, msg }, re.detail);
					}
					re.detail = null;
				}
	            faultProcessed = true;
	            // so that if this mediator is invoked later it goes to the else part of this if
	            isFaultProcessed(faultProcessed);
	            axis2MsgCtx.setProcessingFault(false);
	            
			} catch (Exception e) {
				AxisService as = axis2MsgCtx.getAxisService();
				String name = (as == null) ? "null" : as.getName();
				logger.error("0070.0121", new Object[] {
						pgUgen.getCorrelationIDFromMsgCntx(axis2MsgCtx),
						e.getMessage(), name }, e);
			}
		} 
		return faultProcessed;
	}
	
	// Keeps the current envelope if it already carries a fault. Otherwise it runs the base-class
	// mediation and takes the envelope that leaves on the context. If that throws, it falls back
	// to the factory's default fault envelope for the request's SOAP version.
	private SOAPEnvelope getDefaultFaultEnvelope(org.apache.axis2.context.MessageContext axis2MsgCtx, MessageContext synCtx) {
		SOAPEnvelope soapFaultEnvelope = axis2MsgCtx.getEnvelope();
		final boolean useSoap11 = axis2MsgCtx.isSOAP11();
		SOAPFactory soapFactory = useSoap11 ? new SOAP11Factory() : new SOAP12Factory();
		boolean hasFault = hasFault(soapFaultEnvelope);
		if (!hasFault) {
    		try {
    			super.mediate(synCtx);
    			soapFaultEnvelope = axis2MsgCtx.getEnvelope();
    		} catch (Exception e1) {
    			logger.trace("0070.0119", new Object[] {
    					pgUgen.getCorrelationIDFromMsgCntx(axis2MsgCtx),
    					e1.getMessage() }, e1);
    			soapFaultEnvelope = soapFactory.getDefaultFaultEnvelope();
    		}
		}
		return soapFaultEnvelope;
	}
	
	// A body counts as a fault when it holds a SOAP Fault or its first child element has the local
	// name "Exception". A null envelope or body gives false.
	public boolean hasFault(SOAPEnvelope soapEnvelope) {
		boolean hasFault = false;
		if (soapEnvelope != null) {
			SOAPBody soapBody = soapEnvelope.getBody();
			if (soapBody != null) {
				OMElement omChildElem = soapBody.getFirstElement();
				hasFault = soapBody.getFault() != null;
				if (!hasFault) {
					hasFault = omChildElem != null && "Exception".equals(omChildElem.getLocalName());
				}
			}
		}
		return hasFault;
	}
	
	// The error-step setting replaces the global setting whenever an error step is configured.
	// Either way, the result is true only when a provider fault envelope exists. Example: step
	// configured with sendNativeProviderFault false gives false even if the global setting is
	// true.
	private boolean sendNativeFault(SOAPEnvelope nativeProviderServiceFault) {
		boolean sendNativeResponse = false;
		if (isErrorStepConfigured) {
			sendNativeResponse = sendNativeProviderFault;
		}
		else {
			sendNativeResponse = getServiceGlobalCfg().isSendNativeProviderFault();
		}
		if (sendNativeResponse) {
			sendNativeResponse = (nativeProviderServiceFault != null);
		}
		
		return sendNativeResponse;
	}

}
