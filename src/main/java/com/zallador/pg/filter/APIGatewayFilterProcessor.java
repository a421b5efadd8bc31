package com.zallador.pg.filter;

import org.apache.synapse.MessageContext;

/**
 * The contract for API Gateway filter processors.
 */
public interface APIGatewayFilterProcessor {
    /**
     * This method is responsible for the default behavior when
     * a new message arrives from the client.
     *
     * @param apiGatewayFilterProcessorData
     */
    default void handleIncoming(APIGatewayFilterProcessorData apiGatewayFilterProcessorData) {
    }

    /**
     * This method is responsible for the default processing of faults
     * it should be invoked when an API Gateway fault is encountered.
     * @param messageContext
     */
    default void handleOutgoingFault(MessageContext messageContext) {
    }
}
