/*
 * Per-service routing logic: DelegatorEndpoint calls initEndpoint when uninitialized, then send
 * for each message.
 */
package com.zallador.pg.config.endpoints.address;

import org.apache.synapse.MessageContext;
import org.apache.synapse.endpoints.Endpoint;

/**
 * An abstraction on PG logic
 * 
 */
public interface IEndpointHandler {
	
	void send(MessageContext synCtx);

	void initEndpoint(Endpoint endpoint);
	
}
