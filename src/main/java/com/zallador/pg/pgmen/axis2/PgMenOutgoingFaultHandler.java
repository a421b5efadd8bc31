package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.config.PGService;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.util.DateRange;
import com.zallador.pg.util.AuthHelper;

import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;

/**
 * Axis2 handler for platform generic event capturing on outgoing response messages.
 * This version is invoked for fault responses.
 */
public class PgMenOutgoingFaultHandler extends BasePgMenHandler {

	/* (non-Javadoc)
	 * @see org.apache.axis2.engine.Handler#invoke(org.apache.axis2.context.MessageContext)
	 */
	public InvocationResponse invoke(MessageContext msgCtx) throws AxisFault {
		// Every path returns CONTINUE, so event capture never stops the flow. The only exception
		// that escapes is a PgMenException, which is rethrown as an AxisFault.
		InvocationResponse ir = InvocationResponse.CONTINUE;
		
		// The helper's engagement check guards callback setup and fault processing. The inherited
		// check below runs only after a failure reason has been processed, so a fault is handled
		// even when event capture is then skipped.
		if (!PgMenHandlerHelper.isModuleEngaged(msgCtx))
			return ir;
		
		setCallBackHandler(msgCtx);

		//test to see if this is a fault back (e.g. json en/decoding error)
		Exception faultReason = msgCtx.getFailureReason();
		if (faultReason != null) {
			processServiceFault(msgCtx);	
		}

		if (!isModuleEngaged(msgCtx))
			return ir;

		//generate an invocation Id to uniquely identify this faulting invocation
        String invokeId = (Thread.currentThread().getId()) + "";
		
        //session id taken from the cookie property, used for logging only
        String  sessionId = (String) msgCtx.getProperty("Cookie");
	
        //get outbound service display name
	    String serviceDisplayName = getServiceDisplayName(msgCtx);
        //get outbound service name
	    String serviceName = getServiceName(msgCtx);
	    
	    // Used only as the service label in log messages.
	    String nameToLog = VersioningUtils.getServiceNameWithVersion(msgCtx.getAxisService());
	    
        if (serviceDisplayName == null) {
	    	LOG_RES.logger().error("0201.0017", new Object[] {invokeId}); 
	    	return InvocationResponse.CONTINUE;
        }

		int flowId = msgCtx.getFLOW();
		String mep="";
        if (msgCtx.getAxisOperation() == null) {
	    	LOG_RES.logger().error("0201.0042", new Object[] {nameToLog}); 
	    	return InvocationResponse.CONTINUE;
        }	  
        mep = msgCtx.getAxisOperation().getMessageExchangePattern();
	    
        //Get the current service invocation that the handler Input has posted.
        //We can't find this information in the msgCtx because this handler might have been called 
        //with only the last part of the flow (fault). 
        //The fault flow may not have passed through the request handling that normally creates the
        //ServiceInvokeEvent, so recovery is attempted by invoking the PgMenCreateEventHandler 
        //to dynamically create an event object.
        ServiceInvokeEvent sie = PGService.getCurrentServiceInvokeEvent();

	    if (sie == null) {
	    	//this sie might be null because a fault occurred before any handler invoked (json fault earlier)
	    	try {
	    		LOG_RES.logger().trace("0201.0010", new Object[] {nameToLog, mep });

		    	// The create handler is expected to register a new event for this thread, which is
		    	// why the current event is read again. Any throwable it raises ends capture
		    	// without failing the response.
		    	PgMenCreateEventHandler createHandler = new PgMenCreateEventHandler();
		    	createHandler.invoke(msgCtx);
		        sie = PGService.getCurrentServiceInvokeEvent();
	    	}
	    	catch (Throwable t) {
	    		LOG_RES.logger().error("0201.0004", new Object[] {nameToLog, t.getMessage()}, t); 
		    	return InvocationResponse.CONTINUE;
		    }
	    	if (sie == null) {
	    		LOG_RES.logger().error("0201.0005", new Object[] {nameToLog}); 
		    	return InvocationResponse.CONTINUE;
	    	}				
		}
		try {
	        //validate we are on the same thread as PgMenInHandler
	        if (!invokeId.equals(sie.getInvocationId())) {
		    	// Invocation ids are thread ids. A mismatch means the event was started on another
		    	// thread, but it is only logged and the event is still updated.
		    	LOG_RES.logger().error("0201.0016", new Object[] {serviceDisplayName, invokeId, sie.getServiceName(), sie.getInvocationId() }); 
	        }

	        //From here on, we expect a valid ServiceInvoke event object in progress that we are adding data to.

	        if (sie.getServiceName() == null) {
	        	// Each detail is set only when missing, so values recorded earlier in the flow are
	        	// kept.
	        	sie.setServiceName(serviceName);
	        }
	        if (sie.getServiceDisplayName() == null) {
	        	sie.setServiceDisplayName(serviceDisplayName);
	        }
	        if (sie.getServiceVersion() == null) {
	        	sie.setServiceVersion(getServiceVersion(msgCtx));
	        }
		               
	        boolean finalPass = false;
	        // In-out and out-only exchanges end with this outgoing message. Other patterns may
	        // pass through again and are matched against the event state below.
	        finalPass = ("http://www.w3.org/ns/wsdl/in-out".equals(mep) || "http://www.w3.org/ns/wsdl/out-only".equals(mep));

	        // A property present on the message context overwrites any value already on the event.
	        String inConsumer = (String) msgCtx.getProperty("pg.service.consumer.name");
	        if (inConsumer != null && sie != null) {
	        	sie.setConsumerName(inConsumer);
	        }
	        
	        String partnerId = (String) msgCtx.getProperty("partner-id");
	        if (partnerId != null && sie != null) {
	        	sie.setPartnerID(partnerId);
	        }
	        
	        String consumerId = (String) msgCtx.getProperty("pg.service.consumer.id");
	        if (consumerId != null && sie != null) {
	        	sie.setConsumerId(consumerId);
	        }

	        //grab the response payload if needed
	        populateResponseData(flowId, mep, msgCtx, sie);

	        if (finalPass) {
	        	LOG_RES.logger().trace("0201.0038", new Object[] {nameToLog, sessionId}); 
	        	sie.setResponseOutMillis(new DateRange().now());
	        }
	        else {
	        	//this event is not done yet, so better stay in memory for the next flow
	        	if (sie.requestInProgress()) {
	    	        LOG_RES.logger().trace("0201.0039", new Object[] {sie.getServiceName(), sie.getSessionId()}); 
	            	sie.setRequestOutMillis(new DateRange().now());
	            	EndpointReference epr = msgCtx.getTo();
	                if (epr == null ) {
	        	        LOG_RES.logger().warn("0201.0023", new Object[] {nameToLog}); 
	                }
	                else {
	                	sie.setTargetEPR(epr.getAddress());
	                }
	        	}
	        	else if (sie.responseInProgress()) {
	    	        LOG_RES.logger().trace("0201.0009", new Object[] {nameToLog, sie.getSessionId()}); 
	            	sie.setResponseOutMillis(new DateRange().now());
	        	}
	        	else {
	        		// A fault can arrive in any event state, so the unexpected-state error is
	        		// logged only for non-fault messages.
	        		if (!msgCtx.isFault()) {
				        LOG_RES.logger().error("0201.0013", new Object[] {sie.getState().toString(), sie.dump()}); 
	        		}
	        	}
	        }
		}
		catch (Throwable t) {
			// An AxisFault is logged and swallowed; a PgMenException becomes an AxisFault;
			// anything else is logged.
			if (t instanceof AxisFault) {
				LOG_RES.logger().error("0201.0007", new Object[] {pgUgen.getCorrelationIDFromMsgCntx(msgCtx), invokeId, t.getMessage()}, t);
			}
			else if (t instanceof PgMenException) {
				PgMenException pgE = (PgMenException)t;
				throw new AxisFault(pgE.getLocalizedMessage(), t);
			}
			else {
				LOG_RES.logger().error("0201.0007", new Object[] {pgUgen.getCorrelationIDFromMsgCntx(msgCtx), invokeId, t.getMessage()}, t);
				PgMenException pe = new PgMenException(BUNDLE_NAME, "0201.0007", new Object[] {invokeId, t.getMessage()}, t, CLASS_LOADER);	
			}
		}		
		return ir;
	}

	
	private void populateResponseData(int flowId, String mep, MessageContext msgCtx,
			ServiceInvokeEvent sie) throws AxisFault {
		// Capture happens only when the service defines respPayload or totalDataSize. With no
		// envelope, the stored payload is null and 0 is added to the size.
		AxisService as = msgCtx.getAxisService();
		if (as == null) {
			return;
		}
		
		//if we have captured the response on a previous flow, skip
		if (sie.getResponsePayload() != null) {
			return;
		}

		Parameter rpk = as.getParameter("respPayload");
		Parameter tds = as.getParameter("totalDataSize");

		if (rpk != null || tds != null) {
			SOAPEnvelope env = msgCtx.getEnvelope();
			String payload = null;
			if (env != null) {
				// For REST, cached content is preferred because the envelope may have been
				// stripped. Otherwise the first body child is used. For SOAP the whole envelope is
				// used.
				if (msgCtx.isDoingREST()) {
	   	    		//we need to account for ConverterMediator on request flow, it stripped envelope; get directly from message cache
	       	    	if (RESTUtil.isContentCached(msgCtx)) {
						payload = RESTUtil.getAsStringFromCache(msgCtx);
	       	    	}
	       	    	else {
						SOAPBody body = env.getBody();
						if (body != null && body.getFirstElement() != null) {
							payload = body.getFirstElement().toString();
						}
	       	    	}
				}
				else {
					payload = env.toString();
				}
			}
			if (rpk != null) {
				//capture it
				sie.setResponsePayload(payload);
			}

			//now update size too, adding to the size already accumulated on the event
			int requestSize = sie.getTotalDataSize();
			// Size is counted in characters, not bytes. For example, 1200 already accumulated plus
			// a 350-character payload gives 1550.
			sie.setTotalDataSize(requestSize+(payload==null ? 0 : payload.length()));
		}
	}

	
	/* (non-Javadoc)
	 * @see org.apache.axis2.engine.Handler#flowComplete(org.apache.axis2.context.MessageContext)
	 */
	@Override
	public void flowComplete(MessageContext msgContext) {
		// Base completion runs first, before any publishing decision.
		super.flowComplete(msgContext);
		
		if (PgMenHandlerHelper.isModuleEngaged(msgContext)) {			
			if (msgContext.getAxisOperation() == null) {
				logNoOperation(msgContext);
			}
			else {
		        // Unlike the normal outgoing handler, an in-only exchange is also published here
		        // when it faulted.
		        String mep = msgContext.getAxisOperation().getMessageExchangePattern();
				//avoid a second event with the same session info during NTLM or non-preemptive auth handshakes
				boolean ok2Publish = (!AuthHelper.isFirstNtlmAuthFailure(msgContext) 
										&& !AuthHelper.isNonPrempScenario(msgContext)
										&& ("http://www.w3.org/ns/wsdl/in-out".equals(mep) || "http://www.w3.org/ns/wsdl/out-only".equals(mep)
	                                         || ("http://www.w3.org/ns/wsdl/in-only".equals(mep) && msgContext.isFault()) ));
				if (ok2Publish) {
					PgMenHandlerHelper.publishEvent(msgContext);
		        } 
			}
		}
	}

}
