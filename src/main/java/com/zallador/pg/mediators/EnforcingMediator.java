package com.zallador.pg.mediators;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.policy.IPolicyEnforcer;
import com.zallador.pg.pgmen.policy.RejectionDetails;
import com.zallador.pg.pgmen.policy.ServiceInvokeGateway;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.MessageContextUtils;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Collection;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;

/**
 * Ingress point for the execution phase of service requests that carry a
 * service invoke gateway.
 * 
 * It takes a consumer name from a message context property (set by the identify policy 
 * phase) and asks whether the service request can proceed. In some cases this results
 * in an exception.
 * 
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK, ServiceType.REST, ServiceType.ODATA})
public class EnforcingMediator extends NamedAbstractMediator {

	/*
	 * Logging
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(EnforcingMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);
	private static WmJournalLogger log = LOG_RES.logger();
	
	/*
	 * The name of the service these enforcers are applied to
	 */
    private String serviceName;
    
    /*
     * The name to use in log messages during processing
     */
    private String displayName;
    
    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
	
	public EnforcingMediator(String inSvcName) {
		super();
		serviceName = inSvcName;
	}
	
	//  --------------------------------------------------------------------------------------------
	//    
	//    P U B L I C     AP I
	//
	//  --------------------------------------------------------------------------------------------

	@Override
	public boolean mediate(MessageContext synCtx) {
		
		// Starts as true, so a missing gateway or consumer name lets the request through.
		boolean reqCanProceed = true;
		String corrId = "";
		ServiceInvokeGateway gateway = extractGateway(synCtx);
		// The correlation id is looked up only when tracing. Otherwise the empty string stands in.
		if ( log.isTraceEnabled() ) corrId = pgUgen.getCorrelationIDFromMsgCntx( synCtx );
		
		if (gateway != null) {
			/*
			 * We found the request service invoke gateway, now we get the consumer name 
			 * from the context. If we don't find it the request proceeds and this is
			 * only traced.
			 */
			String consumerName = (String)synCtx.getProperty("pg.service.consumer.name");
			// An empty consumer name is treated like a missing one: the request proceeds and this
			// is only traced.
			if (CollectionUtils.neitherNullNorEmpty(consumerName)) {
				
				reqCanProceed = gateway.requestCanProceed(consumerName);
				if (log.isTraceEnabled()) {  
					Object[] params = {corrId, displayName, consumerName, reqCanProceed};
					log.trace("0070.0035", params );  
				}
			
			} else {
				/*
				 * No consumer name, trace the policies involved
				 */
				Object[] params = {corrId, displayName, extractPolicyNames(gateway)};
				if (log.isTraceEnabled()) {log.trace("0070.0016", params );}
			}

			
			/*
			 * If the request was rejected then we throw an exception after 
			 * updating the context with the failure code and reason
			 */
			if (!reqCanProceed) {
				// A gateway that rejects a request must supply rejection details, otherwise this
				// throws NullPointerException.
				RejectionDetails rejectDetails = gateway.getRejectionDetails();
				// The fault code is stored on the context before throwing, so fault handling can
				// read the status.
				registerFaultCode(rejectDetails.getFailureCode(), synCtx );
				if (log.isTraceEnabled()) { log.trace("0070.0116", new Object[]{corrId, displayName, rejectDetails.getFailureCode()});}
				LocalizedMessage msg = LOG_RES.newMessage("0070.0056", new Object[]{displayName, rejectDetails.getFailureCode()} );
				throw new SynapseException(msg.getMessage());
			}
		} else {
			if (log.isTraceEnabled()) { 
				Object[] params = {corrId, displayName, "pgmen.service.invoke.gateway"};
				log.trace("0070.0076", params );}
		}

		// Rejection always throws, so mediate never returns false.
		return true;
	}

	
	//  --------------------------------------------------------------------------------------------
	//    
	//    I N T E R N A L    H E L P E R S
	//
	//  --------------------------------------------------------------------------------------------

	/**
	 * Register the failure code as the "throttling result".
	 *  
	 * @param inFailureCode the failure code to register in response to an error
	 * @param inMsgCtx the Synapse message context for the transaction
	 */
	private void registerFaultCode(String inFailureCode, final MessageContext inMsgCtx ) {
		MessageContextUtils.setFailureReason(inMsgCtx, null);
		
		// The failure code must be a decimal string. For example, "429" becomes HTTP status 429. A
		// non-numeric code throws NumberFormatException before the exception in mediate.
		MessageContextUtils.setProperty(inMsgCtx, HTTPConstants.MC_HTTP_STATUS_CODE, new Integer(inFailureCode) );
		LocalizedMessage msg = LOG_RES.newMessage("0070.0056", new Object[]{displayName, inFailureCode} );
		MessageContextUtils.setProperty(inMsgCtx, HTTPConstants.MC_HTTP_STATUS_MESSAGE, msg.getMessage()  );
		
		// Marks the failure as a throttling result.
		MessageContextUtils.setProperty(inMsgCtx, "pg.throttle.result", true);
	}
	
	

	private ServiceInvokeGateway extractGateway(MessageContext inSynMsgCtx) {
		ServiceInvokeGateway returnGate = null;
		returnGate = (ServiceInvokeGateway)MessageContextUtils.getProperty(inSynMsgCtx, "pgmen.service.invoke.gateway");
		return returnGate;
	}

	
	
	// Joins policy names with ", ", e.g. "A, B". No enforcers gives an empty string.
	private String extractPolicyNames(final ServiceInvokeGateway inGateway) {
		StringBuilder buff = new StringBuilder();
		{
			boolean notFirst = false;
			Collection<IPolicyEnforcer> enforcers = inGateway.getEnforcersForConsumers();
			for (IPolicyEnforcer nextEnforcer : enforcers) {
				if (notFirst) {
					buff.append(", ");
				}
				notFirst = true;
				buff.append(nextEnforcer.getPolicyName());
			}
		}
		return buff.toString();
	}



	/**
	 * Set the id of the policy enforcer for logging
	 */
	public void setDisplayName(String displayName) {
	    this.displayName = displayName;
    }

	/**
	 * Returns the policy enforcer id that can be used for logging
	 */
	public String getDisplayName() {
	    return displayName;
    }
	

	/**
	 * For callers that apply the enforcers without naming the service.
	 */
	public EnforcingMediator() {
		super();
	}
}
