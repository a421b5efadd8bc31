/*
 * Builds the fault response that goes back to the caller when processing fails, on top of the
 * Synapse FaultMediator. mediate sets the reply address and RelatesTo, picks the REST response
 * content type from the Accept header, then asks makeFault to build and install the envelope.
 * makeFault either forwards a native provider fault unchanged or runs the error message handler
 * chosen by content type, using the delegator's configuration. It then sets the delegator's
 * fault-processed flag, so later calls skip the work until the flag is reset. If installing fails,
 * mediate falls back to the plain Synapse fault and fills in a default or substituted reason.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.errorprocessing.ErrorContentTypes;
import com.zallador.pg.mediators.errorprocessing.ErrorMessage;
import com.zallador.pg.mediators.errorprocessing.ErrorMessageHandler;
import com.zallador.pg.mediators.errorprocessing.ErrorMessagesManager;
import com.zallador.pg.mediators.errorprocessing.ErrorProcessingUtils;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.webmethods.sc.StringUtils;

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
import org.apache.rampart.RampartException;
import org.apache.synapse.FaultHandler;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.transform.FaultMediator;

public class PGDynamicFaultMediator extends FaultMediator {

	static final PGLoggingResources LOG_RES = new PGLoggingResources(PGDynamicFaultMediator.class,
			ILoggerProvider.LoggingFacility.RESPONSE_PROCESSING);
    static final PGLogger logger = LOG_RES.logger();
    
	/**
	 * Holds the per-API fault code, reason, error criteria, default error message and the
	 * fault-processed flag; it is assigned only by the constructor and read on every call.
	 */
	private PGDynamicFaultMediatorBase delegator = null;
	
	/**
	 * Property key set to "true" on the Axis2 context once a fault envelope has been installed.
	 */
	private static String IS_FAULT_PROCESSED = "$IS.SERVICE.FAULT.PROCESSED";
	
	public PGDynamicFaultMediator(PGDynamicFaultMediatorBase base) {
		delegator = base;
	}
	
	public boolean mediate(MessageContext synCtx) {
		
		// Any non-null "pg.errorProccessing" property ends mediation with true: no fault is built
		// and the delegator is not reset.
		Object errorProcessing = BaseUtils.getProperty(synCtx, "pg.errorProccessing");
		if(errorProcessing!=null){
			return true;
		}
	
        org.apache.axis2.context.MessageContext axis2MsgCtx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
        boolean useSoap11 = axis2MsgCtx.isSOAP11();
        // Used only in the fallback path below, to create a missing fault reason in the request's
        // SOAP version.
        SOAPFactory soapFactory = useSoap11 ? new SOAP11Factory() : new SOAP12Factory();
        
	    // The fault goes to FaultTo if set, otherwise to ReplyTo, otherwise the To address is
	    // cleared.
	    if (synCtx.getFaultTo() != null) {
	        synCtx.setTo(synCtx.getFaultTo());
	    } else if (synCtx.getReplyTo() != null) {
	        synCtx.setTo(synCtx.getReplyTo());
	    } else {
	    	synCtx.setTo(null);
	    }
	    
		// RelatesTo carries the request's message ID so the caller can match the fault to its
		// request.
		if (synCtx.getMessageID() != null) {
			RelatesTo relatesTo = new RelatesTo(synCtx.getMessageID());
			synCtx.setRelatesTo(new RelatesTo[] { relatesTo });
		}
		
		// Runs before makeFault, so for REST calls the content type taken from Accept is already
		// on both contexts when the envelope is built.
		setContextBeforeSendingFaultUsingAccept(axis2MsgCtx, synCtx);
		
	    // True when the delegator had already processed the fault or the new envelope was
	    // installed; false only if the install step threw.
	    boolean faultProcessed = makeFault(axis2MsgCtx, synCtx);
	    
	    if (!faultProcessed) {
	        faultProcessed = super.mediate(synCtx);
	
	        if (faultProcessed) {
	            SOAPEnvelope soapFault = synCtx.getEnvelope();
	            // After a successful super.mediate the body is expected to hold a Fault element,
	            // since getFault() is dereferenced directly.
	            SOAPFaultReason faultReason = soapFault.getBody().getFault().getReason();
	            if (faultReason == null) {
	            	faultReason = soapFactory.createSOAPFaultReason(soapFault.getBody().getFault());
	            } 
				// With no reason configured, the global "defaultErrorMessage" replaces the text;
				// placeholders in whichever text remains are then substituted from the message
				// context.
				if (StringUtils.isEmpty(this.getFaultReasonValue())) {
					faultReason.setText((String)ErrorProcessingUtils.getGlobalErrorProperty("defaultErrorMessage"));
				}
	            faultReason.setText(ErrorProcessingUtils.substituteErrorValues(faultReason.getText(), synCtx));
	        }
	    }
	    
	    // Runs on every call that passes the early "pg.errorProccessing" check, whether or not a
	    // fault was built.
	    delegator.resetForNextThread();
	    
		return faultProcessed;
	}
	
	/**
	 * Builds the fault envelope once per delegator cycle and installs it on the Axis2 context;
	 * returns true at once when the delegator already reports the fault as processed.
	 */
	private boolean makeFault(org.apache.axis2.context.MessageContext axis2MsgCtx, MessageContext synCtx) {
		String serviceName = ((GatewayMessageContext)synCtx).getServiceName();
		boolean faultProcessed = true;
			
		// Only the presence of "pg:convertToSoap" matters, not its value.
		boolean isRESTToSOAP = (axis2MsgCtx.getProperty("pg:convertToSoap") != null);
		ErrorMessagesManager faultManager = (ErrorMessagesManager)BeanConfigUtil.getInstance().getBean("errorMessagesManager");
			
	    if (!delegator.isFaultProcessed()) {
            SOAPEnvelope soapFaultEnvelope = null;
            faultProcessed  = false;
            
            SOAPEnvelope providerFault = (SOAPEnvelope)synCtx.getProperty("$NATIVE_PROVIDER_ERROR");
            
            // True only when native faults are enabled and a provider fault envelope exists.
            boolean sendNativeFaultForThisRequest = sendNativeFault(providerFault);
            
            // Initialize the default fault envelope (SOAP Fault) to use.
            if (providerFault == null) {
            	// The default envelope is built up front only when there is no provider fault;
            	// otherwise it is built below, only if the provider fault is not forwarded.
            	soapFaultEnvelope = getDefaultFaultEnvelope(axis2MsgCtx, synCtx, isRESTToSOAP );
            }
           
            if (sendNativeFaultForThisRequest) {
            	// The provider fault is forwarded as is: no error handler runs and no header or
            	// fault code is changed.
            	BaseUtils.setProperty(synCtx, "sendNativeProviderFault", "true");
            	soapFaultEnvelope = providerFault;  
            } else {
	           
	            try {
	            	
	            	// Not valid nativeProviderFault. Get the default fault envelope.
	            	if (soapFaultEnvelope == null) {
	            		soapFaultEnvelope = getDefaultFaultEnvelope(axis2MsgCtx, synCtx, isRESTToSOAP);
	            	}

	            	String contentType = ErrorProcessingUtils.getAcceptHeader(axis2MsgCtx);
	            	Map<String, Object> properties = new HashMap<String, Object>();
	            	properties.put("envelope", soapFaultEnvelope);
	            	properties.put("is.rest", isRESTToSOAP);
	            	properties.put("pg.error.handler", this);
	            	
	            	// Non-REST calls ignore Accept: a SOAP request sent with Accept
	            	// application/json still looks up the "default" criteria.
	            	if(!isRESTToSOAP){
	            		contentType = "default";
	            	}

	            	ErrorMessage errorMessage = (ErrorMessage) delegator.getErrorCriterias().get(contentType);
	            	
	            	if (errorMessage != null) {			
	            		// Found a match
	            		ErrorMessageHandler errorHandler = (ErrorMessageHandler)faultManager.getApplicableErrorMessageHandler(contentType);
	            		soapFaultEnvelope = (SOAPEnvelope)errorHandler.handleError(errorMessage, synCtx, properties);
	            	} else {
	            		ErrorMessage defaultErrorMessage = delegator.getDefaultErrorMessage();
	            		
	            		// For SOAP, a default message aimed at another content type, say
	            		// application/json, is replaced by an empty TEXT message of content type
	            		// "default", so the fault keeps its default form.
	            		if (!isRESTToSOAP && defaultErrorMessage != null && !"default".equals(defaultErrorMessage.getContentType())) {
	            			defaultErrorMessage = new ErrorMessage();
	            			defaultErrorMessage.setContentType("default");
	            			defaultErrorMessage.set("");
	            			defaultErrorMessage.setType(ErrorContentTypes.TEXT);
	            		}
	            		if (defaultErrorMessage != null) {
	            			String defaultMessageContentType = defaultErrorMessage.getContentType();
	            			ErrorMessageHandler errorHandler = faultManager.getApplicableErrorMessageHandler(defaultMessageContentType);
	            			soapFaultEnvelope = errorHandler.handleError(defaultErrorMessage, synCtx, properties);
	            			
	            			// A specific content type on the default message becomes the response
	            			// content type and messageType on both contexts, so serialization
	            			// matches what the handler produced.
	            			if (!"default".equals(defaultMessageContentType)) {
	            				axis2MsgCtx.setProperty(org.apache.axis2.Constants.Configuration.CONTENT_TYPE, defaultMessageContentType);
	            				axis2MsgCtx.setProperty("messageType", defaultMessageContentType);
	            				synCtx.setProperty("messageType", defaultMessageContentType);
	            			}
	            		}
	            	}
	            
	            	SOAPHeader soapHeader = soapFaultEnvelope.getHeader();
	            	
	            	if (soapHeader != null) {
	            		soapHeader.detach();
	            	}
	            	
	            	// When the current envelope already carries a fault, the response transport
	            	// headers are passed through removeUnNecessaryTransportHeaders.
	            	if (axis2MsgCtx.getEnvelope().hasFault()) {
	            		Map<String, String> headers = RuntimeHttpUtils.getResponseHeaders(synCtx);
	            		RuntimeHttpUtils.removeUnNecessaryTransportHeaders(headers);
	            	}
					
					// If the exception is of AxisFault and contains a FaultCode then, keep this in the fault code node of the SOAP message to be returned.
	                Exception e = axis2MsgCtx.getFailureReason();
	                // The AxisFault's QName fault code is copied into the envelope's Code element;
	                // nothing is copied if the envelope has no Fault element or the code is null.
	                if (e instanceof AxisFault) {
	                	AxisFault afe = (AxisFault)e;
	                	QName faultCode = afe.getFaultCode();
	                	if (soapFaultEnvelope.getBody().getFault() != null) {
	                		SOAPFaultCode faultCodeE = soapFaultEnvelope.getBody().getFault().getCode();
	                		if (faultCode != null) {
	                			faultCodeE.setText(faultCode);
	                		}
	                	}
	                } 
					 
	            } catch (Exception e) {
	            	// A failure in the handler step is logged with the service name (empty when
	            	// null), and the envelope as built so far is still installed below.
	            	String name = serviceName != null ? serviceName : "";
	            	logger.error("0070.0121", new Object[] {e.getMessage(), name}, e);
	            }
            }

            try {
                axis2MsgCtx.setEnvelope(soapFaultEnvelope);
                
                axis2MsgCtx.setProperty(IS_FAULT_PROCESSED, "true");
                
                Exception failureExc = axis2MsgCtx.getFailureReason();
                
                // RAMPART INJECTED FAULT.
				 
				 if (failureExc instanceof AxisFault && ((RemoteException) failureExc).detail instanceof RampartException) {
					 RemoteException re = (RemoteException) failureExc;
					 if (logger.isTraceEnabled()) {
						 String msg = FaultHandler.getStackTrace(failureExc);
						 String sname = serviceName != null ? serviceName : "";
						 logger.trace("0070.0120", new Object[] {sname, msg}, re.detail);
					 }
					 re.detail = null;
				 }
				 
				 faultProcessed = true;
				 // Marks the delegator so further makeFault calls return true without rebuilding,
				 // until the delegator is reset.
				 delegator.isFaultProcessed(faultProcessed);
				 axis2MsgCtx.setProcessingFault(false);
            } catch (Exception e) {
            	String name = serviceName != null ? serviceName : "";
            	// If installing throws, faultProcessed stays false and mediate falls back to
            	// super.mediate.
            	logger.error("0070.0121", new Object[] {e.getMessage(), name}, e);
            }
        }
	    
		return faultProcessed;
	}
	
	/**
	 * Returns the current envelope when it already holds a fault. Otherwise it runs the Synapse
	 * fault mediator with the delegator's code and reason and takes the resulting envelope. If
	 * that throws, the factory's default fault envelope is used instead.
	 */
	private SOAPEnvelope getDefaultFaultEnvelope(org.apache.axis2.context.MessageContext axis2MsgCtx, MessageContext synCtx, boolean isRESTToSOAP ) {
		SOAPEnvelope soapFaultEnvelope = axis2MsgCtx.getEnvelope();
		boolean useSoap11 = axis2MsgCtx.isSOAP11();
		SOAPFactory soapFactory = useSoap11 ? new SOAP11Factory() : new SOAP12Factory();
		
		// REST to SOAP. Override the SOAP version to be 1.1 for the creation of default fault.  
		if (isRESTToSOAP) {
			// The fallback factory is switched as well, so the fallback fault is also SOAP 1.1.
			useSoap11 = true;
			soapFactory = new SOAP11Factory();
		}
		
		// Set the appropriate SOAP version before calling super.mediate since this is used there.
		if (useSoap11) {
			// 1 is passed for SOAP 1.1 and 2 otherwise; REST-to-SOAP always gets 1.
			super.setSoapVersion(1);
		} else {
			super.setSoapVersion(2);
		}
		
		// Only non-null delegator values override; otherwise the superclass keeps the code and
		// reason it already holds.
		if (delegator.getFaultCodeValue() != null) {
			super.setFaultCodeValue(delegator.getFaultCodeValue());
		} 
		if (delegator.getFaultReasonValue() != null) {
			super.setFaultReasonValue(delegator.getFaultReasonValue());
		} 
		
		if (!hasFault(soapFaultEnvelope)) {
			try {
				super.mediate(synCtx);
				soapFaultEnvelope = axis2MsgCtx.getEnvelope();
			} catch (Exception e1) {
	        	logger.trace("0070.0119", new Object[] {e1.getMessage()}, e1);
	        	soapFaultEnvelope = soapFactory.getDefaultFaultEnvelope();
	        }
		}
			
		return soapFaultEnvelope;
	}
	
	/**
	 * A null envelope or body gives false; a body with a Fault element, or whose first child has
	 * local name "Exception", gives true.
	 */
	public boolean hasFault(SOAPEnvelope soapEnvelope) {
        boolean hasFault = false;

        if (soapEnvelope != null) {
            SOAPBody soapBody = soapEnvelope.getBody();
            if (soapBody != null) {
                OMElement omChildElem = soapBody.getFirstElement();

                hasFault = soapBody.getFault() != null;
                if (!hasFault) {
                    hasFault = omChildElem != null &&
                               "Exception".equals(omChildElem.getLocalName());
                }
            }
        }

        return hasFault;
    }
    
    /**
     * A configured error step decides on its own. Otherwise the global "sendNativeProviderFault"
     * is parsed with Boolean.parseBoolean ("TRUE" gives true, "yes" gives false), and missing or
     * empty means false. The result is true only if a provider fault exists.
     */
    private boolean sendNativeFault(SOAPEnvelope nativeProviderServiceFault) {
		boolean sendNativeResponse = false;
		
		if (delegator.isErrorStepConfigured()) {
			sendNativeResponse = delegator.sendNativeProviderFault();	
		} else {
			String sendNative = (String)ErrorProcessingUtils.getGlobalErrorProperty("sendNativeProviderFault");
			if (sendNative != null && !sendNative.isEmpty()) {
				sendNativeResponse = Boolean.parseBoolean(sendNative);
			}

		}

		// We can only send back a native fault if we found a nativeProviderFault.
		if (sendNativeResponse) {
			sendNativeResponse = (nativeProviderServiceFault != null);
		}

		return sendNativeResponse;
	}
	
	private void setContextBeforeSendingFaultUsingAccept(org.apache.axis2.context.MessageContext axis2MsgCtx, MessageContext synCtx) {
		if (axis2MsgCtx.isDoingREST()) {
			try {
	        	// For REST, use the Accept scheme to determine the Content-Type of the error response back
	        	// in case for example the service errored out.
	        	String formatterType = ErrorProcessingUtils.getAcceptHeader(axis2MsgCtx);
	
	        	if (formatterType == null || "*/*".equals(formatterType)) {
	        		formatterType = "application/json";
	        	}
	
	        	if (formatterType != null) {
	        		axis2MsgCtx.setProperty("messageType", formatterType);
	        		axis2MsgCtx.setProperty(org.apache.axis2.Constants.Configuration.CONTENT_TYPE, formatterType);
	        		synCtx.setProperty("messageType", formatterType);
	        	}
	        	
	        	SOAPEnvelope providerFault = (SOAPEnvelope)synCtx.getProperty("$NATIVE_PROVIDER_ERROR");	
	        	boolean sendNativeFaultForThisRequest = sendNativeFault(providerFault);
	        	
	        	if (!sendNativeFaultForThisRequest) {
	        		try {
						RESTUtil.putToCache(axis2MsgCtx, true);
					} catch (AxisFault e1) {
					}
	        	}
			} catch (Exception e) {
			}
		}
	}
}
