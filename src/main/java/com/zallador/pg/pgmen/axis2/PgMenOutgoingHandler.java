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
 */
public class PgMenOutgoingHandler extends BasePgMenHandler {

	/* (non-Javadoc)
	 * @see org.apache.axis2.engine.Handler#invoke(org.apache.axis2.context.MessageContext)
	 */
	public InvocationResponse invoke(MessageContext msgCtx) throws AxisFault {
		// Every path returns CONTINUE, so event capture never stops the flow.
		InvocationResponse ir = InvocationResponse.CONTINUE;
		
		if (!isModuleEngaged(msgCtx))
			return ir;

		if (msgCtx.getAxisOperation() == null) {
			logNoOperation(msgCtx);
			return ir;
		}

		//generate an invocation Id to uniquely identify this thread
        String invokeId = (Thread.currentThread().getId()) + "";

        //get outbound service display name and bypass if not set
	    String serviceDisplayName = getServiceDisplayName(msgCtx);
	    //get service name to complete the event
	    String serviceName = getServiceName(msgCtx);
	    // Without a display name there is nothing to label the event with, so capture is skipped.
	    if (serviceDisplayName == null) {
	    	LOG_RES.logger().error("0201.0017", new Object[] {invokeId}); 
	    	return ir;
        }

	    String nameToLog = VersioningUtils.getServiceNameWithVersion(msgCtx.getAxisService());

		int flowId = msgCtx.getFLOW();
		String mep="";

        if (msgCtx.getAxisOperation() == null) {
	    	LOG_RES.logger().error("0201.0041", new Object[] {nameToLog}); 
	    	return ir;
        }
        mep = msgCtx.getAxisOperation().getMessageExchangePattern();

        //Get the current service invocation that the handler Input has posted.
        ServiceInvokeEvent sie = PGService.getCurrentServiceInvokeEvent();
        
		// Unlike the fault handler, no event is created here. A missing event is logged and
		// capture is skipped.
		if (sie == null) {
	    	//this should not happen, initial request event setup error or perhaps we lost 
	    	//invoker state because the flow was async and another thread cleared out
	    	LOG_RES.logger().error("0201.0010", new Object[] {nameToLog, mep }); 
	    	return ir;				
		}
		try {
	        boolean finalPass = false;
	        // In-out and out-only exchanges finish on this outgoing message. Any other pattern is
	        // treated as a callout and handled by the state checks below.
	        finalPass = ("http://www.w3.org/ns/wsdl/in-out".equals(mep) || "http://www.w3.org/ns/wsdl/out-only".equals(mep));

	        //validate we are on the same thread as PgMenInHandler
	        if (!invokeId.equals(sie.getInvocationId())) {
		    	LOG_RES.logger().error("0201.0016", new Object[] {nameToLog, invokeId, sie.getServiceName(), sie.getInvocationId() }); 
	        }

	        //fill in missing service details when an exception was transferred to the event
	        if (transferExceptionToEvent(sie, msgCtx)) {
	        	// Service details are filled in only when an exception was moved onto the event,
	        	// and only where they are still missing.
	        	if (sie.getServiceName() == null) {
	        		sie.setServiceName(serviceName);
	        	}
	        	if (sie.getServiceDisplayName() == null) {
	        		sie.setServiceDisplayName(serviceDisplayName);
	        	}
	        	if (sie.getServiceVersion() == null) {
	        		sie.setServiceVersion(getServiceVersion(msgCtx));
	        	}
	        }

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

			//InOut MEP Patterns:
	        if (finalPass) {
	    	    LOG_RES.logger().trace("0201.0009", new Object[] {nameToLog, sie.getSessionId()}); 
            	// The response-out time is stamped before the payload is read. The return keeps
            	// the request-state checks below from running on the final pass.
            	sie.setResponseOutMillis(new DateRange().now());
        		populateResponseData(flowId, mep, msgCtx, sie);
	        	return ir;
	        } 
	        
	        // First pass of a request going out to the target: record the send time and the target
	        // address.
	        if (sie.requestInProgress()) {
				//first pass of a request out to wire
	        	LOG_RES.logger().trace("0201.0037", new Object[] {nameToLog, sie.getSessionId()}); 
    	    	sie.setRequestOutMillis(new DateRange().now());
    	    	EndpointReference epr = msgCtx.getTo();
    	        if (epr == null ) {
    	        	//TODO find another url here (for callout from native service impl using non-repeating flow eg WCIS)
    		        LOG_RES.logger().warn("0201.0023", new Object[] {nameToLog}); 
    	        }
    	        else {
		        	sie.setTargetEPR(epr.getAddress());
    	        }
	        	return ir;
	        }
	        
	        if (sie.awaitingTargetResponse()) {
        	    LOG_RES.logger().trace("0201.0037", new Object[] {sie.getServiceName(), sie.getSessionId()}); 
    	    	// A value of zero or less means no send time yet. An earlier time is never
    	    	// overwritten on a repeated pass.
    	    	if (sie.getRequestOutMillis() <= 0) {
    	    		//request out time not recorded yet, set it now
    	        	sie.setRequestOutMillis(new DateRange().now());
    	    	}
    	    	EndpointReference epr = msgCtx.getTo();
    	        if (epr == null ) {
    	        	//TODO find another url here (for callout from native service impl using non-repeating flow eg WCIS)
    		        LOG_RES.logger().warn("0201.0023", new Object[] {nameToLog}); 
    	        }
    	        else {
		        	sie.setTargetEPR(epr.getAddress());
    	        }
	        	return ir;
	        }
	        
		    // Reached only when the event is in none of the handled states.
		    LOG_RES.logger().error("0201.0013", new Object[] {sie.getState().toString(), sie.dump()}); 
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
			}
		}		
		return ir;
	}

	
	/* (non-Javadoc)
	 * @see org.apache.axis2.engine.Handler#flowComplete(org.apache.axis2.context.MessageContext)
	 */
	@Override
	public void flowComplete(MessageContext msgContext) {
		super.flowComplete(msgContext);
		
		if (PgMenHandlerHelper.isModuleEngaged(msgContext)) {			
			if (msgContext.getAxisOperation() != null) {
				// Only in-out and out-only exchanges are published here. The handshake checks keep
				// an auth retry from producing a second event for the same session.
				String mep = msgContext.getAxisOperation().getMessageExchangePattern();
				//avoid a second event with the same session info during NTLM or non-preemptive auth handshakes
				boolean ok2Publish = (!AuthHelper.isFirstNtlmAuthFailure(msgContext) 
								&& !AuthHelper.isNonPrempScenario(msgContext) 
								&& ("http://www.w3.org/ns/wsdl/in-out".equals(mep) || "http://www.w3.org/ns/wsdl/out-only".equals(mep)));
		        if (ok2Publish) {
					//trigger event publishing
					PgMenHandlerHelper.publishEvent(msgContext);
		        } 
			}
		}
	}

	
	
	/**
	 * Called only on the final pass, so the response size is added once per response. With no
	 * envelope, nothing is recorded.
	 */
	private void populateResponseData(int flowId, String mep, MessageContext msgCtx, ServiceInvokeEvent sie) 
	throws AxisFault {
		AxisService as = msgCtx.getAxisService();
		if (as != null) {
			//skip if neither Parameter is set
			Parameter rpk = as.getParameter("respPayload");
			Parameter tds = as.getParameter("totalDataSize");
			
			if (rpk != null || tds != null) {
				SOAPEnvelope env = msgCtx.getEnvelope();
				if (env != null) {
					String payload = null;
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
					//now update size too, adding to the size already accumulated on the event
					int requestSize = sie.getTotalDataSize();
					// Size is counted in characters. It is added whether or not respPayload is
					// set; for example, 800 plus a 200-character payload gives 1000.
					sie.setTotalDataSize(requestSize+(payload==null ? 0 : payload.length()));

					//capture it if rpk configured
					if (rpk != null) {
						sie.setResponsePayload(payload);
						// The guard skips the versioned-name lookup and the payload logging unless
						// trace is on.
						if (LOG_RES.logger().isTraceEnabled()) {
							LOG_RES.logger().trace("0201.0052", new Object[] {sie.getSessionId(),  VersioningUtils.getServiceNameWithVersion(as), payload});
						}
					}
				}
			}
		}
	}
}
