package com.zallador.pg.pgmen.policy;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Factory class which will look up policy information and then create a ServiceInvokeGateway object.
 * <p>
 * At a high level, the following logic will be executed:
 * <ul>
 * <li>Determine all policies that apply to the specified service</li>
 * <li>Exclude all policies whose rule-set does not support a rejection code</li> 
 * <li>Construct an enforcer object for each remaining policy that does NOT require consumer info</li>
 * <li>Construct an enforcer object for each remaining policy that DOES require consumer info</li>
 * <li>Return a gateway containing all enforcers that should be applied for the service</li> 
 * </ul>
 * <p>
 * If there are no such enforcers, then the gateway will be "empty" and the gateway calls will always
 * return null rejection details.
 *
 */
public abstract class ServiceInvokeGatewayFactory {
	/** Need logging resources */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			ServiceInvokeGatewayFactory.class, PGLoggingResources.LoggingFacility.MEN);

	/** Name of resource bundle */
	protected final String BUNDLE_NAME = LOG_RES.bundleName();

	/** ClassLoader to use when creating exceptions locale-specific messages */
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

	/**
	 * The main module method. Retrieves enforcement info based on specified service.
	 * 
	 * @param inSvcName service name (MUST not be null) 
	 * @param inCollectionKey dynamic key used to further drive collection of metrics, if appropriate (SHOULD not be null)
	 * @return gateway object (never null)
	 * @throws IllegalArgumentException if the argument is null
	 */
	public static ServiceInvokeGateway create(String inSvcName, String inCollectionKey) {
		// Validated here with its own message, although the gateway constructor would also reject
		// it.
		if (CollectionUtils.eitherNullOrEmpty(inSvcName)) {
			Object[] params = { inSvcName };
			LocalizedMessage msg = LOG_RES.newMessage("0202.0025", params);
			LOG_RES.logger().error("0202.0025", params);
			throw new IllegalArgumentException(msg.toString());
		}
		
		ServiceInvokeGateway returnGateway = new ServiceInvokeGateway(inSvcName);
		// Only policies with a non-empty rejection code come back. SLA policies are checked with a
		// consumer name, all others without.
		Set<ConditionalPolicyInfo> rejectingInfos = lookupRejectingPolicies(inSvcName);
		for (ConditionalPolicyInfo nextInfo : rejectingInfos) {
			if (policyRequiresConsumer(nextInfo)) {
				returnGateway.addEnforcerForConsumers(new PolicyEnforcer(nextInfo, inCollectionKey));
			} else {
				returnGateway.addEnforcer(new PolicyEnforcer(nextInfo, inCollectionKey));
			}
		}

		return returnGateway;
	}
	
	private static Set<ConditionalPolicyInfo> lookupRejectingPolicies(String inSvcName) {
		Set<ConditionalPolicyInfo> returnInfos = new HashSet<ConditionalPolicyInfo>();
		
		// switch to our classloader while getting the details
		ClassLoader oldTccl = Thread.currentThread().getContextClassLoader();
		try {
			ClassLoader myLoader = ServiceInvokeGatewayFactory.class.getClassLoader();			
			LOG_RES.logger().debug("0201.0028", 
						new Object[] { myLoader });
			Thread.currentThread().setContextClassLoader(myLoader);
			returnInfos = lookupPoliciesDetails(inSvcName);
		} finally {
			LOG_RES.logger().debug("0201.0033", 
					new Object[] { (oldTccl == null ? null : oldTccl.getClass().getName()) });
			Thread.currentThread().setContextClassLoader(oldTccl);
		}		
		return returnInfos;
	}
	
	/*
	 * This assumes that the service can _only_ be rejected by an aggregate-level policy.
	 */
	private static Set<ConditionalPolicyInfo> lookupPoliciesDetails(String inSvcName) {
		Set<ConditionalPolicyInfo> returnInfos = new HashSet<ConditionalPolicyInfo>();
		ServiceManager serviceManager = (ServiceManager) ConfigUtil.getInstance().getBean("serviceManager");
		Service service = serviceManager.get(inSvcName);
		// A service without an aggregate-level policy gets no enforcers, so its gateway allows
		// every request.
		if (service.isAggregatePolicyPresent()) {
			// do more detailed digging
			List<IPolicyInfo> allPolicies = PgMenPolicyManager.inst().getPolicies(inSvcName);
			for (IPolicyInfo nextInfo : allPolicies) {
				// only interested in ones that could result in rejections
				if (policySupportsRejection(nextInfo)) {
					// The cast cannot fail, because policySupportsRejection already checked the
					// type.
					returnInfos.add((ConditionalPolicyInfo) nextInfo);
				}
			}			
		}
		
		return returnInfos;
	}
	
	private static boolean policyRequiresConsumer(IPolicyInfo inInfo) {
		// @formatter:on
		return ( inInfo instanceof SlaPolicyInfo );
		// @formatter:off
	}
	
	/**
	 * Both conditions are needed: only a ConditionalPolicyInfo has a rejection code, and without
	 * one a rejection could not be reported.
	 */
	private static boolean policySupportsRejection(IPolicyInfo inInfo) {
		// @formatter:on
		return ( ( inInfo instanceof ConditionalPolicyInfo ) &&
		  		 CollectionUtils.neitherNullNorEmpty(((ConditionalPolicyInfo) inInfo).getRejectionCode()) );
		// @formatter:off
	}

}

/* end of file */
