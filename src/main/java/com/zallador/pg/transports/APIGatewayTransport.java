package com.zallador.pg.transports;

import com.zallador.pg.config.endpoints.address.BaseEndpoint;

import org.apache.synapse.MessageContext;

/**
 * Interface which performs APIGatewayTransport generic operations
 *
 */
public interface APIGatewayTransport {

	// Sends the mediated message to the given endpoint
	boolean send(MessageContext ctx, BaseEndpoint endpoint);

	// Receives the incoming requests intended to be mediated for this specific transport
	// and returns the success status
	boolean receive(APIGatewayReceiveData dto);
	
	// Checks if this transport instance has to be registered to Axis2
	boolean shldRegisterToAxis2();
	
}
