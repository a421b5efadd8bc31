package com.zallador.pg.pgmen.policy;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.util.CollectionUtils;

import java.io.Serializable;

/**
 * Immutable value object class which represents details about a policy rejection for a service request.
 * <p>
 * Note that no default/no-arg constructor is available - the presence of this object introspectively
 * indicates that a rejection has occurred.
 *
 */
public class RejectionDetails implements Serializable {
	/**
	 * There are no setters, so every getter returns the values fixed by the constructor.
	 */
	private static final long serialVersionUID = 1L;

	/** Need logging resources */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(RejectionDetails.class, 
				PGLoggingResources.LoggingFacility.MEN);
	/** Name of resource bundle */
	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	/** ClassLoader to use when creating exceptions locale-specific messages */
	protected final transient ClassLoader CLASS_LOADER = LOG_RES.loader();	
	
	/** Name of service for which policy was denied */
	protected String serviceName = null;
	/** Name of policy which denied the request */
	protected String policyName = null;
	/** Service's collection key (falls back to the service name) */
	protected String collectionKey = null;
	
	/** Failure code for the policy */
	protected String failureCode = null;
	
	/**
	 * Constructor
	 * 
	 * @param inSvcName service name (must not be null or empty)
	 * @param inPolicyName policy name (must not be null or empty)
	 * @param inCollectionKey dynamic key used to further drive collection of metrics, if appropriate (may be null)
	 * @param inFailureCode rejection code (must not be null or empty)
	 * @throws PgMenException if an argument was invalid
	 */
	public RejectionDetails(String inSvcName, String inPolicyName, String inCollectionKey, 
			String inFailureCode) throws PgMenException {
		// Arguments are checked in the order service name, policy name, failure code, and the
		// first missing one is named in the exception.
		if (CollectionUtils.eitherNullOrEmpty(inSvcName)) {
			LOG_RES.logger().error("0200.0053");
			throw new PgMenException(BUNDLE_NAME, "0200.0053", 
					new Object[] { "service name" }, CLASS_LOADER);			
		}
		
		if (CollectionUtils.eitherNullOrEmpty(inPolicyName)) {
			LOG_RES.logger().error("0200.0053");
			throw new PgMenException(BUNDLE_NAME, "0200.0053", 
					new Object[] { "policy name" }, CLASS_LOADER);
		}
		
		if (CollectionUtils.eitherNullOrEmpty(inFailureCode)) {
			LOG_RES.logger().error("0200.0053");
			throw new PgMenException(BUNDLE_NAME, "0200.0053", 
					new Object[] { "failure code" }, CLASS_LOADER);			
		}
		
		serviceName = inSvcName;
		policyName = inPolicyName;
		failureCode = inFailureCode;
		// Falls back to the service name, which has already passed its check, so getCollectionKey
		// never returns null or empty.
		collectionKey = (CollectionUtils.eitherNullOrEmpty(inCollectionKey) ? inSvcName : inCollectionKey);
		return;
	}

	/**
	 * @return the name of the policy whose rule(s) failed
	 */
	public String getPolicyName() {
		return policyName;
	}

	/**
	 * @return the name of the service for which the policy decision was made
	 */
	public String getServiceName() {
		return serviceName;
	}

	/** 
	 * @return the service's collection key (never null)
	 */
	public String getCollectionKey() {
		return collectionKey;
	}

	/**
	 * @return the rejection code via which the policy rejection should be reported
	 */
	public String getFailureCode() {
		return failureCode;
	}	
	
	@Override
	public String toString() {
		// Example output: "RejectionDetails: service(S), policy(P), collKey(K), failCode(F)".
		StringBuilder buff = new StringBuilder();
		buff.append("RejectionDetails: service(").append(serviceName);
		buff.append("), policy(").append(policyName);
		buff.append("), collKey(").append(collectionKey);
		buff.append("), failCode(").append(failureCode).append(")");
		return buff.toString();
	}
}

/* end of file */
