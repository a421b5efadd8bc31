/*
 * A load-balancing endpoint that refuses to send when no child is ready. When a child fails, it
 * chooses between failing over to another child and handing the fault to the message's fault
 * stack. When no child can send, isAnyEndpointActive records a DowntimeException as the failure
 * reason, flags the current service invoke event, and throws. send catches that exception and pops
 * one fault handler. The extended configuration property pg.lb.failoverOnDowntimeErrorOnly can
 * limit failover to DowntimeException errors. The thread-local currentEx carries the caught
 * exception to populateEvent.
 */
package com.zallador.pg.config.endpoints.loadbalance;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.exceptions.DowntimeException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.onlyforprototype.PGPropertyPlaceholderConfigurer;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.VersioningUtils;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import org.apache.synapse.FaultHandler;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.endpoints.AddressEndpoint;
import org.apache.synapse.endpoints.Endpoint;

public class PGLoadBalanceEndpoint extends LoadbalanceEndpoint {

	static PGLogger logger = new PGLoggingResources(PGLoadBalanceEndpoint.class,
			ILoggerProvider.LoggingFacility.ROUTING).logger();
	private static String LB_FAIL_OVER_PROPERTY = "pg.lb.failoverOnDowntimeErrorOnly";
	/**
	 * Per thread: set in send's catch, removed in its finally, and set to null by resetForSend.
	 */
	static ThreadLocal<Exception> currentEx = new ThreadLocal<Exception>();
	
	@Override
	public void send(MessageContext synCtx) {

		if (!isInitialized()) {
			init(PolicyGateway.getPGSynapseEnvironment());
		}

		try {
			// isAnyEndpointActive either returns true or throws, so super.send runs only when some
			// child is ready.
			if(isAnyEndpointActive(synCtx)){
				super.send(synCtx);
			}
		} catch (Exception e) {
			// Kept while the fault is handled, so populateEvent can report it on an attempt made meanwhile.
			currentEx.set(e);
			try {
				// With an empty fault stack, the exception goes no further than this catch.
				if(!synCtx.getFaultStack().isEmpty()) {
					((FaultHandler)synCtx.getFaultStack().pop()).handleFault(synCtx, e);
				}
			} finally {
				// the next message on this thread must not report it
				currentEx.remove();
			}
        }


	}
	@Override
	public void onChildEndpointFail(Endpoint endpoint, MessageContext synCtx) {

		boolean isFailOverOnDowntimeErrOnly = isFailoverOnDowntimeErrorOnly();
		boolean isDowntimeErr = isDowntimeError(synCtx);

		if(logger.isDebugEnabled()) {
			logger.warn("0050.0084", new Object[] { ((AddressEndpoint)endpoint).getDefinition().getAddress()});
			logger.debug("0050.0102", new Object[]{isFailOverOnDowntimeErrOnly});
			logger.debug("0050.0103", new Object[]{isDowntimeErr,String.valueOf(synCtx.getProperty("ERROR_EXCEPTION"))});
		}

		// Decision: if failover is off, or downtime-only failover is on and the error is not a
		// DowntimeException, a fault response is sent. For example, with the property "true" and
		// an IOException in ERROR_EXCEPTION, no other child is tried. Otherwise the message is
		// marked with pg.lbfail and sent again.
		if (isFailover()) {
			if(isFailOverOnDowntimeErrOnly && !isDowntimeErr) {
				sendFaultResponse(endpoint, synCtx);

			} else {
				indicateFailure(synCtx);
				tryNextEndpoint(synCtx);
			}

		} else{
			sendFaultResponse(endpoint,synCtx );
		}

	}

	private void indicateFailure(MessageContext synCtx) {
		synCtx.setProperty("pg.lbfail", "true");
	}
	/**
	 * When no child is ready, the reset is skipped and send hands the fault to the next fault
	 * handler.
	 */
	protected void tryNextEndpoint(MessageContext synCtx) {
		try {
			// When no child is ready, this throws and the reset is skipped. The send below then
			// calls the check again, which throws into send's catch.
			if(isAnyEndpointActive(synCtx)) {
				resetForSend();
			}
		} catch (SynapseException e) {
			// no child is ready; the send below handles the fault
		}
		// Re-enters send, so super.send lets the algorithm pick the next child.
		this.send(synCtx);
	}
	protected void sendFaultResponse(Endpoint endpoint, MessageContext synCtx) {
		// turn switch on so it indicates that the failed endpoint should not be
		// considered next time
		endpoint.getContext().switchOn();

		Stack<FaultHandler> faultStack = synCtx.getFaultStack();
		if (!faultStack.isEmpty()) {
			Object o = faultStack.pop();

			// A popped entry that is not a FaultHandler is discarded without being called.
			if (o instanceof FaultHandler) {
				((FaultHandler) o).handleFault(synCtx);
			}
		}
	}
	protected boolean isDowntimeError(MessageContext synCtx) {
		if(synCtx != null) {
			Object err = synCtx.getProperty("ERROR_EXCEPTION");
			// Only a DowntimeException, or a subclass of it, in ERROR_EXCEPTION counts as
			// downtime.
			return (err instanceof DowntimeException);
		}else
			return false;
	}

	protected boolean isFailoverOnDowntimeErrorOnly() {
		
		// The configManager bean is looked up on every child failure, so changes to the extended
		// configuration take effect on the next failure.
		IConfigurationManager configuration = (IConfigurationManager) BeanConfigUtil
				.getInstance().getBean("configManager");

		Map<String, Object> extendedConfigurations = configuration
				.getConfiguration("extended").getProperties();
		Object failOverProperty = null;
		if (extendedConfigurations != null) {
			failOverProperty = extendedConfigurations
					.get(LB_FAIL_OVER_PROPERTY);
			if (failOverProperty != null)
				return Boolean.parseBoolean((String) failOverProperty);
		}
		return false;
	}

	protected Properties getConfigProps() {
		PGPropertyPlaceholderConfigurer pgPPC = PGPropertyPlaceholderConfigurer.getInstance();
		// Returns every property held by the placeholder configurer singleton.
		return pgPPC.getAllProperties();
	}
	
	
	protected boolean isAnyEndpointActive(MessageContext synCtx) throws SynapseException {
		boolean anyEndpointActive = false;
		List<Endpoint> endpoints = getChildren();
		if(endpoints != null){
			for (Endpoint ep : endpoints) {
				// Stops at the first ready child; for children [down, ready, down], the loop ends
				// at the second.
				anyEndpointActive = ep.readyToSend();
				if (anyEndpointActive) {
					break;
				}
			}
		}
		// A null or empty child list also counts as having no ready child.
		if(!anyEndpointActive) {
			populateEvent();
			String serviceName = VersioningUtils.getServiceNameWithVersion(synCtx);
			logger.trace("0050.0090", new Object[]{serviceName});
			DowntimeException de = new DowntimeException(this.getClass(),"0050.0090",serviceName);
			// The failure reason is stored on the context before the throw, so fault handlers can
			// read it.
			MessageContextUtils.setFailureReason(synCtx,de);
			throw new SynapseException(de.getLocalizedMessage());
		}
		
		return anyEndpointActive;
	}
	
	protected void resetForSend(){
		// Cleared so that a later populateEvent does not report an exception from an earlier
		// attempt.
		currentEx.set(null);
		ServiceInvokeEvent invokeEvent = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
		if(invokeEvent != null) {
			// Soft-resets the invoke event before the next child is tried.
			invokeEvent.softReset();
		}
		
	}
	protected void populateEvent(){
		ServiceInvokeEvent invokeEvent = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
		if(invokeEvent!=null){
			invokeEvent.setProcessingFault(true);
			// The reason is whatever currentEx holds on this thread, which may be null.
			invokeEvent.setFaultReason(currentEx.get());
			invokeEvent.setFaultCode("0000");
		}
	}


}
