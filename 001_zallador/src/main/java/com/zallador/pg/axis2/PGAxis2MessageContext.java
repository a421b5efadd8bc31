package com.zallador.pg.axis2;

import com.zallador.pg.mediators.lazyprocessing.LazyMediatorProcessor;
import com.zallador.pg.service.Service;

import org.apache.synapse.SynapseConstants;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.SynapseEnvironment;
import org.apache.synapse.core.axis2.Axis2MessageContext;

/**
 * The Synapse message context of a message that arrives through Axis2. Besides the Axis2 context
 * it carries the gateway service (property "PGService") and the mediators whose work is put off
 * until the outbound message is built (see {@link LazyMediatorProcessor}).
 */
public class PGAxis2MessageContext extends Axis2MessageContext {

	private LazyMediatorProcessor lazyMediatorProcessor;

	public PGAxis2MessageContext(org.apache.axis2.context.MessageContext axisMsgCtx, SynapseConfiguration synCfg,
			SynapseEnvironment synEnv) {
		super(axisMsgCtx, synCfg, synEnv);
	}

	/**
	 * The processor is created on first use and stays with this context.
	 */
	public LazyMediatorProcessor getLazyMediatorProcessor() {
		if (lazyMediatorProcessor == null) {
			lazyMediatorProcessor = new LazyMediatorProcessor();
		}
		return lazyMediatorProcessor;
	}

	/**
	 * @return the gateway service the message is for, or null before the receiver has set it
	 */
	public Service getService() {
		return (Service) getProperty("PGService");
	}

	/**
	 * @return the name of the gateway service, else the proxy name Synapse keeps for the message
	 */
	public String getServiceName() {
		Service service = getService();
		return service != null ? service.getName() : (String) getProperty(SynapseConstants.PROXY_SERVICE);
	}
}
