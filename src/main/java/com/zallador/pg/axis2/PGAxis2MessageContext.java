package com.zallador.pg.axis2;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.mediators.lazyprocessing.LazyMediatorProcessor;
import com.zallador.pg.service.Service;

import java.util.Map;

import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.SynapseConstants;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.SynapseEnvironment;
import org.apache.synapse.core.axis2.Axis2MessageContext;

/**
 * The Synapse message context of a message that arrives through Axis2. Besides the Axis2 context
 * it carries the gateway service (property "PGService") and the mediators whose work is put off
 * until the outbound message is built (see {@link LazyMediatorProcessor}).
 */
public class PGAxis2MessageContext extends Axis2MessageContext implements GatewayMessageContext {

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

	/*
	 * The gateway message context view (request and response content, headers, names) over the
	 * Axis2 context.
	 */

	/**
	 * @return the transport the Axis2 context received the message on
	 */
	public String getIncomingTransportName() {
		return getAxis2MessageContext().getIncomingTransportName();
	}

	/**
	 * @return the API name of the gateway service, or null before the receiver has set it
	 */
	public String getServiceDisplayName() {
		Service service = getService();
		return service != null ? service.getApiName() : null;
	}

	/**
	 * @return displayName(version) of the gateway service, or just the name when it has no version
	 */
	public String getServiceNameWithVersion() {
		Service service = getService();
		if (service == null) {
			return getServiceName();
		}
		String version = service.getApiVersion();
		return version != null ? service.getApiName() + "(" + version + ")" : service.getApiName();
	}

	/**
	 * @return the HTTP status code the Axis2 context holds, null for a request
	 */
	public Integer getResponseCode() {
		return (Integer) getAxis2MessageContext().getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
	}

	/**
	 * The content of an Axis2 message is the one kept on the Axis2 context under "pg.content"
	 * (set by the content creator or setContent).
	 */
	public IContent createContent() {
		return getContent();
	}

	public IContent handleContent(IContent content) {
		return content;
	}

	public IContent getContent() {
		return (IContent) getAxis2MessageContext().getProperty("pg.content");
	}

	public void setContent(IContent content) {
		getAxis2MessageContext().setProperty("pg.content", content);
	}

	/**
	 * @return the transport headers of the Axis2 context
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getRequestHeaders() {
		return (Map<String, String>) getAxis2MessageContext()
				.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
	}

	public void setFailureReason(Exception fault) {
		getAxis2MessageContext().setFailureReason(fault);
	}

	/**
	 * @return the name of the operation called, or null before Axis2 has dispatched it
	 */
	public String getResource() {
		AxisOperation operation = getAxis2MessageContext().getAxisOperation();
		return operation != null && operation.getName() != null ? operation.getName().getLocalPart() : null;
	}
}
