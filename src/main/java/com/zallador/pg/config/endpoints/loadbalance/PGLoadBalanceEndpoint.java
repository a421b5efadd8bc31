package com.zallador.pg.config.endpoints.loadbalance;

import com.zallador.pg.config.PGService;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.exceptions.DowntimeException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.util.MessageContextUtils;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

import org.apache.synapse.FaultHandler;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseConstants;
import org.apache.synapse.SynapseException;
import org.apache.synapse.endpoints.AddressEndpoint;
import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.endpoints.LoadbalanceEndpoint;

/**
 * Load balance endpoint that can restrict failover by exception type.
 * If pg.lb.failoverOnDowntimeErrorOnly is true, the next endpoint is tried only on a DowntimeException.
 */
public class PGLoadBalanceEndpoint extends LoadbalanceEndpoint {

    static WmJournalLogger logger;

    static {
        PGLoggingResources logRes = new PGLoggingResources(PGLoadBalanceEndpoint.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
        logger = logRes.logger();
    }

    /**
     * Holds the last send exception for each thread. populateEvent reports it as the fault reason,
     * and resetForSend clears it.
     */
    static ThreadLocal<Exception> currentEx = new ThreadLocal<Exception>();

    @Override
	public void send(MessageContext synCtx){
		// When no child is ready, isAnyEndpointActive throws and the exception is caught below. It
		// is handed to the next fault handler rather than thrown to the caller. With an empty
		// fault stack it is only stored until the send ends.
		try {
			if(isAnyEndpointActive(synCtx)){
				if (synCtx.getEnvelope() == null) {
					sendWithoutEnvelope(synCtx);
				} else {
					super.send(synCtx);
				}
			}
		} catch (Exception e){
			currentEx.set(e);
			
			try {
				if (!synCtx.getFaultStack().isEmpty()) {
					Object fault = synCtx.getFaultStack().pop();
					((FaultHandler) fault).handleFault(synCtx, e);
				}
			} finally {
				// a failover inside the fault handling still reports it; the next message must not
				currentEx.remove();
			}
		}
	}

    /**
     * A REST message of the gateway's own HTTP handler holds its body as bytes and has no SOAP envelope, which
     * the stock send builds first: such a message goes straight to the next child chosen by the algorithm.
     */
    protected void sendWithoutEnvelope(MessageContext synCtx) {
        Endpoint endpoint = getNextChild(synCtx);
        evaluateProperties(synCtx);
        synCtx.pushFaultHandler(this);
        endpoint.send(synCtx);
    }

    @Override
    public void onChildEndpointFail(Endpoint endpoint, MessageContext synCtx) {
        boolean isFailOverOnDowntimeErrOnly = isFailoverOnDowntimeErrorOnly();
        boolean isDowntimeErr = isDowntimeError(synCtx);
        if (logger.isDebugEnabled()) {
            logger.warn("0050.0084", new Object[]{((AddressEndpoint) endpoint).getDefinition().getAddress()});
            logger.debug("0050.0102", isFailOverOnDowntimeErrOnly);
            logger.debug("0050.0103", new Object[]{isDowntimeErr, String.valueOf(synCtx.getProperty("ERROR_EXCEPTION"))});
        }
        // Retries happen only with failover on, and in downtime-only mode only for a
        // DowntimeException. For example, with the flag true, any other exception sends a fault
        // response.
        if (isFailover()) {
            if (isFailOverOnDowntimeErrOnly && (!isDowntimeErr)) {
                sendFaultResponse(endpoint, synCtx);
            } else {
                // try the next available endpoint..
                tryNextEndpoint(synCtx);
            }
        } else {
            sendFaultResponse(endpoint, synCtx);
        }
    }

    protected void tryNextEndpoint(MessageContext synCtx) {
    	// reset the invocation state only if any endpoint is available 
        try {
            if(isAnyEndpointActive(synCtx)){
            	// When no child is ready the reset is skipped, and the send below hands the
            	// fault to the next fault handler.
            	resetForSend(); 
            }
        } catch (SynapseException e) {
            // no child is ready; the send below handles the fault
        }
        send(synCtx);
    }

    protected void sendFaultResponse(Endpoint endpoint, MessageContext synCtx) {
        // we simply turn on the endpoint and send the send fault response
        endpoint.getContext().switchOn();
        Stack<FaultHandler> faultStack = synCtx.getFaultStack();
        if (!faultStack.isEmpty()) {
            // Exactly one entry is popped, and an entry that is not a FaultHandler is discarded
            // unhandled.
            Object popped = faultStack.pop();
            if (popped instanceof FaultHandler) {
                ((FaultHandler) popped).handleFault(synCtx);
            }
        }

    }

    protected boolean isDowntimeError(MessageContext synCtx) {
        // A null context counts as not a downtime error.
        boolean result = (synCtx != null) && (synCtx.getProperty(SynapseConstants.ERROR_EXCEPTION) instanceof DowntimeException);
        return result;
    }

    protected boolean isFailoverOnDowntimeErrorOnly() {
        // A missing property parses as false, so by default every error fails over.
        return Boolean.parseBoolean(getConfigProps().getProperty("pg.lb.failoverOnDowntimeErrorOnly"));
    }

	protected Properties getConfigProps() {
        return PGPropertyPlaceholderConfigurer.getAllProperties();
    }

  /**
   *   Additional method to check any available endpoint. If none is active i.e. ready to
   *   send messages appropriate fault is set for sending onError response.
   */  
    protected boolean isAnyEndpointActive(MessageContext synCtx) throws SynapseException{

		boolean anyEndpointActive = false; 
		
		List<Endpoint> endpoints = getChildren();
        if (endpoints != null) {
            for (Endpoint ep : endpoints) {
            	// Stops at the first ready child. A null or empty child list counts as none
            	// active.
            	anyEndpointActive= ep.readyToSend();
            	if(anyEndpointActive){
            		break;
            	}
            }	
		}
        
		// Throw exception only if none endpoint is active  		
		if(!anyEndpointActive){
				// The invoke event is marked as faulted before the throw, with fault code "0000".
				populateEvent();
				String serviceName = VersioningUtils.getServiceNameWithVersion(synCtx);

				logger.trace("0050.0090", new Object[]{serviceName});
				DowntimeException de = new DowntimeException(this.getClass(), "0050.0090", serviceName);
				MessageContextUtils.setFailureReason(synCtx, de);
				// This method never returns false: it returns true or throws a SynapseException
				// wrapping the DowntimeException, which is also recorded as the failure reason.
				throw new SynapseException(de);
		}
		return anyEndpointActive;
    }

    protected void resetForSend() {
    	currentEx.set(null);
        ServiceInvokeEvent invokeEvent = PGService.getCurrentServiceInvokeEvent();
        if (invokeEvent != null) {
        	invokeEvent.softReset();
        }
    }
	
    protected void populateEvent() {

        ServiceInvokeEvent invokeEvent = PGService.getCurrentServiceInvokeEvent();
        
        if (invokeEvent != null) {      
            invokeEvent.setProcessingFault(true);
            invokeEvent.setFaultReason(currentEx.get());
            invokeEvent.setFaultCode("0000");
        }
    }    
}
