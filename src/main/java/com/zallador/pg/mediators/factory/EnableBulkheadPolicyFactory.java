package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.EnableBulkheadPolicy;

import java.util.Iterator;
import java.util.List;

import org.apache.synapse.Mediator;

/**
 * Constructs Mediator instances required for Enabling/Disabling Bulkhead policy
 */
public class EnableBulkheadPolicyFactory extends PolicyActionMediatorFactory {	

	public static final String MAX_CONCURRENT_REQUEST = "maxConcurrentRequest";

	public static final String MAX_CONCURRENT_CALLBACKS = "maxConcurrentCallbacks";

	public static final String RETRY_AFTER = "retryAfterHeader";
	
	
	// Standard Logger object for Bulkhead policy Class
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(EnableBulkheadPolicyFactory.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
	
	/**
	 * Constructs an instance of Mediator for Enabling Bulkhead Policy.
	 * 
	 * @param action
	 *            : Object representing the returned policyaction from API.
	 * @return Mediator : EnableBulkheadPolicy instance
	 */
	@Override
	public Mediator createMediator(PolicyAction action) {
		List<PolicyActionParameter> parameters = action.getParameters();		
		EnableBulkheadPolicy mediator = new EnableBulkheadPolicy();

		LOG_RES.logger().traceString(() -> "createMediator called for BulkheadPolicy");
		// prepare the mediator(EnableBulkhead) instance with all values.
		// Performs basic validation
		for (Iterator<PolicyActionParameter> iterator = parameters.iterator(); iterator.hasNext();) {
			PolicyActionParameter policyParameter = iterator.next();
			List<String> values = policyParameter.getValues();
			try {
				if (null != values) {
					// isValid runs only after the key matches. It throws for values <= 0 and never
					// returns false. Non-numeric text raises NumberFormatException, which is
					// rethrown below as IllegalArgumentException naming the key. An empty value
					// list throws IndexOutOfBoundsException, which is not caught.
					if (MAX_CONCURRENT_REQUEST.equalsIgnoreCase(policyParameter.getTemplateKey()) && isValid(Long.valueOf(values.get(0)), MAX_CONCURRENT_REQUEST)) {
						mediator.setMaxConcurrentRequest(Long.valueOf(values.get(0)));
					} else if (MAX_CONCURRENT_CALLBACKS.equalsIgnoreCase(policyParameter.getTemplateKey())
							&& isValid(Long.valueOf(values.get(0)), MAX_CONCURRENT_CALLBACKS)) {
						mediator.setMaxConcurrentCallbacks(Long.valueOf(values.get(0)));
					} else if (RETRY_AFTER.equalsIgnoreCase(policyParameter.getTemplateKey())
							&& isValid(Long.valueOf(values.get(0)), RETRY_AFTER)) {
						mediator.setRetryAfterHeader(Long.valueOf(values.get(0)));
					}
				}
			}catch(NumberFormatException e) {
				LOG_RES.logger().errorString(() -> policyParameter.getTemplateKey() + ". Error Message: " + e.getMessage());
				// handle the number format exception.
				throw new  IllegalArgumentException("Invalid value for Argument: " +policyParameter.getTemplateKey());
			}
			
		}
		
		// retryAfterHeader alone is not enough; at least one of the two concurrency limits must be
		// set.
		if(mediator.getMaxConcurrentRequest() == null && mediator.getMaxConcurrentCallbacks() == null) {
			LOG_RES.logger().errorString(() -> "At least one value required: Maximum Concurrent calls or Maximum concurrent calls for callbacks");
			// handle the error case : At least one value required Maximum Concurrent calls/Maximum concurrent calls for callbacks.params are null
			throw new  IllegalArgumentException(LOG_RES.getLocalizedMessage("0200.0199", new Object[] {"Bulkhead Policy"}));
		}
		
		return mediator;
	}

	/*
	 * valid value : not null and positive.
	 */
	private boolean isValid(Long fromString, String key) {
		if (fromString <= 0L) {
			
			LOG_RES.logger().errorString(() -> key + ": Value must be greater than 0");
			throw new  IllegalArgumentException(key + ": Value must be greater than 0");
		}
		return true;
	}
}
