/*
 * Declares bulkhead handling for a service's messages: running the mediator and decrementing the
 * in-flight count, resolved by BEAN_NAME.
 */
package com.zallador.pg.policy;

import com.zallador.pg.service.Service;

import org.apache.synapse.MessageContext;

public interface IBulkheadProcessor {

	public static final String BEAN_NAME = "IBulkheadProcessor";
	
	public void runBulkheadMediator(Service service, MessageContext msgCtx);
	
	public void decrementInFlightCount(Service service, MessageContext msgCtx);
}
