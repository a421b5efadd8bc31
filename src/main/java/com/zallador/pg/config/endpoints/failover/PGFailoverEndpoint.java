package com.zallador.pg.config.endpoints.failover;

import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseConstants;
import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.endpoints.FailoverEndpoint;

/**
 * Failover endpoint that also sends REST messages of the gateway's own HTTP handler. Such a message holds its body
 * as bytes and has no SOAP envelope, which the stock send builds first; it goes to the first child ready to send.
 */
public class PGFailoverEndpoint extends FailoverEndpoint {

	@Override
	public void send(MessageContext synCtx) {
		if (synCtx.getEnvelope() != null) {
			super.send(synCtx);
			return;
		}
		evaluateProperties(synCtx);
		for (Endpoint endpoint : getChildren()) {
			if (endpoint.readyToSend()) {
				synCtx.pushFaultHandler(this);
				endpoint.send(synCtx);
				return;
			}
		}
		informFailure(synCtx, SynapseConstants.ENDPOINT_FO_NONE_READY, "Failover endpoint : " + getName()
				+ " - no ready child endpoints");
	}
}
