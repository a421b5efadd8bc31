package com.zallador.pg.pgmen.policy;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Representation of a Gateway that every PASM invocation must pass through.
 * <p>
 * It contains one or more policy enforcers, and will keep track of whether any of
 * them are against invoking the associated service. In that case, it makes available
 * details of the first failed rule.
 *
 */
public class ServiceInvokeGateway implements Serializable {
	
	/** String key to store and retrieve instance of ServiceInvokeGateway */
	public static final String CONTEXT_KEY = "pgmen.service.invoke.gateway";

	/**
	 * Enforcers are split by whether they take a consumer name; each requestCanProceed variant
	 * runs only its own set.
	 */
	private static final long serialVersionUID = 1L;

	/** Need logging resources */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ServiceInvokeGateway.class, 
				PGLoggingResources.LoggingFacility.MEN);
	
	/** Enforcers which are potentially susceptible to info provided by the consumer (via 
	 * requestCanProceed(String)) */
	private Set<IPolicyEnforcer> consumerSensitiveEnforcers;
	/** Enforcers which are not sensitive to info provided by the consumer (via 
	 * requestCanProceed()) */
	private Set<IPolicyEnforcer> consumerAgnosticEnforcers;
	/** Name of service for which this object is responsible for */
	private String serviceName;
	/** Details about the result of the last request check */
	private RejectionDetails rejectionDetails;	
	
	/**
	 * Constructor
	 * @param inServiceName service name (MUST not be null or empty)
	 * @throws IllegalArgumentException if the (single) service name argument is null or empty
	 */
	public ServiceInvokeGateway(String inServiceName) {
		if (CollectionUtils.eitherNullOrEmpty(inServiceName)) {
			Object[] params = { inServiceName };
			LocalizedMessage msg = LOG_RES.newMessage("0202.0007", params);
			LOG_RES.logger().error("0202.0007", params);
			throw new IllegalArgumentException(msg.toString());
		}
		
		this.serviceName = inServiceName;
		consumerSensitiveEnforcers = new HashSet<IPolicyEnforcer>();
		consumerAgnosticEnforcers = new HashSet<IPolicyEnforcer>();
	}

	/**
	 * Determine whether there are any reasons for a request to be allowed to proceed. 
	 * <p>
	 * Similar to {@link #requestCanProceed(String)} except that it does not check consumer agreement.
	 * 
	 * @return whether all of the service's applicable enforcers deem that the request can proceed (true), 
	 * 		   or not (false)
	 */	
	public boolean requestCanProceed() {
		boolean rc = true;
		
		// reset
		rejectionDetails = null;		
		
		// Stops at the first enforcer that refuses. HashSet iteration order is undefined, so which
		// enforcer comes first, and whose details are kept, is not fixed. An empty set allows the
		// request.
		for (IPolicyEnforcer nextEnforcer : consumerAgnosticEnforcers) {
			if (!invokeAllowed(nextEnforcer, null)) {
				rc = false;
				break;
			}
		}
		
		return rc;
	}	

	/**
	 * Determine whether there are any reasons NOT to allow a request to proceed.
	 * <p>
	 * It will ask all associated enforcers whether it is OK to let the service invocation happen.
	 * If any of them say that it should NOT happen, then that information will be passed back to the caller.
	 * 
	 * @param inConsumerName consumer name if known (see {@link PolicyEnforcer#requestCanProceed(String)}); 
	 * 						 null to disable consumer-specific checks
	 * 
	 * @return whether all of the service's applicable enforcers deem that the request can proceed (true), 
	 * 		   or not (false)
	 */
	public boolean requestCanProceed(String inConsumerName) {
		boolean rc = true;
		
		// reset
		rejectionDetails = null;		
		
		// TODO: Do we need to check consumerAgnosticEnforcers too? Shouldn't we check something in this case?
		for (IPolicyEnforcer nextEnforcer : consumerSensitiveEnforcers) {
			// An empty consumer-sensitive set allows every request here.
			if (!invokeAllowed(nextEnforcer, inConsumerName)) {
				rc = false;
				break;
			}
		}
		
		return rc;
	}	
	
	private boolean invokeAllowed(IPolicyEnforcer inEnforcer, String inConsumerName) {
		// A null or empty consumer name routes to the check that ignores consumers.
		boolean rc = (CollectionUtils.eitherNullOrEmpty(inConsumerName) ? 
																inEnforcer.requestCanProceed() :
																inEnforcer.requestCanProceed(inConsumerName));
		
		if (!rc) {
			// Expects a refusing enforcer to supply non-null details, as PolicyEnforcer does;
			// these become the gateway's details.
			rejectionDetails = inEnforcer.getRejectionDetails();
			Object[] params = { inEnforcer.getPolicyInfo().getServiceDisplayName(), 
										rejectionDetails.getPolicyName(), 
										rejectionDetails.getCollectionKey(), 
										rejectionDetails.getFailureCode() };
			LOG_RES.logger().error("0202.0022", params);
		} else if (LOG_RES.logger().isTraceEnabled()) {
			Object[] params = { inEnforcer.getPolicyInfo().getServiceDisplayName(), 
										inEnforcer.getPolicyName() };
			LOG_RES.logger().trace("0202.0021", params);
		}
		
		return rc;
	}

	/**
	 * @return the name of the service for which this class is performing policy checks
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @return the list of enforcers which do NOT require consumer-specific metrics. Might be empty; never null.
	 */
	public Collection<IPolicyEnforcer> getEnforcers() {
		// Returns a copy, so callers cannot change the enforcers this gateway runs.
		Set< IPolicyEnforcer > returnList = 
				new HashSet<IPolicyEnforcer>();
		returnList.addAll(consumerAgnosticEnforcers);
		return returnList;
	}	
	
	/**
	 * @return the list of enforcers which require consumer-specific metrics. Might be empty; never null.
	 */
	public Collection<IPolicyEnforcer> getEnforcersForConsumers() {
		Set< IPolicyEnforcer > returnList = 
				new HashSet<IPolicyEnforcer>();
		returnList.addAll(consumerSensitiveEnforcers);
		return returnList;
	}
	
	/**
	 * Add an enforcer to the list of enforcers which will be evaluated when requestCanProceed()
	 * is called.
	 * Note that the service name of the enforcer must match the service name for this gateway.
	 * 
	 * @param inEnforcer enforcer to add (<b>NOT</b> null, and requiring no consumer-info)
	 * @throws IllegalArgumentException if the argument is null or specifies a different service name
	 */
	public void addEnforcer(IPolicyEnforcer inEnforcer) {
		validateEnforcer(inEnforcer);
		// Set semantics: adding an enforcer equal to one already present has no effect.
		consumerAgnosticEnforcers.add(inEnforcer);		
		return;
	}	
	
	/**
	 * Add an enforcer to the list of enforcers which will be evaluated when requestCanProceed(String)
	 * is called.
	 * Note that the service name of the enforcer must match the service name for this gateway.
	 * 
	 * @param inEnforcer enforcer to add (requires consumer-info; <b>NOT</b> null)
	 * @throws IllegalArgumentException if the argument is null or specifies a different service name
	 */
	public void addEnforcerForConsumers(IPolicyEnforcer inEnforcer) {
		validateEnforcer(inEnforcer);
		consumerSensitiveEnforcers.add(inEnforcer);		
		return;
	}	

	/**
	 * The RejectionDetails object returned by this method will be null if a prior
	 * request allowed the service to proceed, or if no request has been made yet.
	 * 
	 * @return the most recent value of rejectionDetails
	 * @see #requestCanProceed(String)
	 */
	public RejectionDetails getRejectionDetails() {
		return rejectionDetails;
	}
	
	private void validateEnforcer(IPolicyEnforcer inEnforcer) throws IllegalArgumentException {
		// Test whether a valid enforcer is provided, and matches the associated service
		if (inEnforcer == null) {
			LocalizedMessage msg = LOG_RES.newMessage("0202.0023");
			LOG_RES.logger().error("0202.0023");
			throw new IllegalArgumentException(msg.toString());
		} else {
			String enforcerName = inEnforcer.getServiceName();
			// serviceName is non-null after construction, so a null enforcer service name counts
			// as a mismatch.
			if (!(this.serviceName.equals(enforcerName))) {
				Object[] params = {inEnforcer.getPolicyInfo().getServiceDisplayName(), 
							enforcerName };
				LocalizedMessage msg = LOG_RES.newMessage("0202.0024", params);
				LOG_RES.logger().error("0202.0024", params);				
				throw new IllegalArgumentException(msg.toString());
			}
		}
	}
}

/* end of file */
