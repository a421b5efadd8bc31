/*
 * Routes messages injected into the Synapse engine. A message carrying a "proxy.name" property is
 * handed to that service's in-line out sequence, or sent straight back to its caller if the
 * service has none. A message without the property goes through the main sequence. Outgoing sends
 * are delegated to PGAxis2Sender, and a response with no endpoint is returned to the caller. On
 * the proxy path the context is cast to PGAxis2MessageContext unconditionally, so it must be that
 * type.
 */
package com.zallador.pg.axis2;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.axis2.Axis2Sender;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;
import org.apache.synapse.endpoints.EndpointDefinition;

public class PGSynapseEnvironment extends Axis2SynapseEnvironment {

	protected final static PGLoggingResources LOG_RES = new PGLoggingResources(
			PGSynapseEnvironment.class,
			PGLoggingResources.LoggingFacility.MED_INSEQMSG);
	protected final static WmJournalLogger logger = LOG_RES.logger();

	/**
	 * Used here only to read correlation IDs for the trace and debug log entries.
	 */
	private final static PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

	public PGSynapseEnvironment(SynapseConfiguration synCfg) {
		super(synCfg);
	}

	public PGSynapseEnvironment(ConfigurationContext cfgCtx,
			SynapseConfiguration synapseConfig) {
		super(cfgCtx, synapseConfig);
	}

	@Override
	public boolean injectMessage(MessageContext synCtx) {
		// Set before either branch so that mediation started below runs against this environment
		// and its send override.
		synCtx.setEnvironment(this);

		// The presence of this property picks the route: the named service's sequence, or else the
		// main sequence.
		Object serviceName = synCtx.getProperty("proxy.name");
		if (serviceName != null) {

			PGMessageSerializationHandler serialHandler = (PGMessageSerializationHandler) synCtx
					.getProperty("messageSerializationHandlerKey");
			org.apache.axis2.context.MessageContext axis2MsgCtx = ((PGAxis2MessageContext) synCtx)
					.getAxis2MessageContext();
			if (serialHandler != null) {
				// For PG receiver based messages we are saving the SOAP
				// rendering information in the message
				// context of the IN flow ( not proxy )
				serialHandler.saveInitialReceiverContext(axis2MsgCtx);
			}
			// The name must be a String registered with the service manager, because the lookup
			// result is used directly.
			Service service = getServiceManager().get((String) serviceName);
			if (service.getTargetInLineOutSequence() != null) {
				if (logger.isTraceEnabled()) {
					logger.trace("0110.0023", new Object[] {
							pgUgen.getCorrelationIDFromMsgCntx(axis2MsgCtx),
							serviceName });
				}
				// The mediation result is not passed on; this path falls through to the final
				// return of true.
				service.getTargetInLineOutSequence().mediate(synCtx);

			} else {
				if (logger.isDebugEnabled()) {
					axis2MsgCtx = ((PGAxis2MessageContext) synCtx)
							.getAxis2MessageContext();
					logger.debug("0110.0024", new Object[] {
							pgUgen.getCorrelationIDFromMsgCntx(axis2MsgCtx),
							serviceName });
				}
				// With no out sequence configured, the message goes back to its sender without
				// further mediation.
				Axis2Sender.sendBack(synCtx);
			}

		} else {

			if (logger.isDebugEnabled()) {
				org.apache.axis2.context.MessageContext axis2MsgCtx = ((PGAxis2MessageContext) synCtx)
						.getAxis2MessageContext();
				logger.debug("0110.0024", new Object[] {
						pgUgen.getCorrelationIDFromMsgCntx(axis2MsgCtx), null });
			}

			// If no main sequence is set, nothing mediates the message and the method still
			// returns true.
			if (synCtx.getMainSequence() != null) {
				return synCtx.getMainSequence().mediate(synCtx);
			}
		}
		return true;
	}

	public void send(EndpointDefinition endpoint,
			MessageContext synMsgCtx) {

		// A response with an endpoint is forwarded to it, and one without goes back to the
		// original caller; a request is always passed to sendOn, even with a null endpoint.
		if (synMsgCtx.isResponse()) {

			if (endpoint != null) {

				PGAxis2Sender.sendOn(endpoint, synMsgCtx);
			} else {

				PGAxis2Sender.sendBack(synMsgCtx);
			}

		} else {

			PGAxis2Sender.sendOn(endpoint, synMsgCtx);
		}

	}

	public ServiceManager getServiceManager() {
		// Fetched from ConfigUtil on every call rather than cached.
		return (ServiceManager) ConfigUtil.getInstance().getBean(
				"serviceManager");
	}
}
