package com.zallador.pg.mediators.routing;

import com.zallador.pg.common.VariableFactory;
import com.zallador.pg.common.Variables;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.http.PGHttpEndpoint;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.transports.APIGatewayTransportManager;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/* Mediator implementation with arguments specified in the configuration here */
public class AMQPRoutingMediator extends AbstractMediator {

	/**
	 * Logging resources for the ROUTING facility, shared by all instances.
	 */
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
													.getLoggingProvider()
													.getLoggingResources(AMQPRoutingMediator.class,
														ILoggerProvider.LoggingFacility.ROUTING);
	private static final ILogger logger =  LOG_RES.logger();

	/** Determines whether variables should be resolved or not */
	private boolean resolveVariables;

	/** Name of the JNDI connection alias (destination). This define hostname, port, protocol etc... */
	private String connectionAlias;

	/** Name of the initial destination to send the request to and wait for a response */
	private String destinationName;

	/** Type of the initial destination to send the request to and wait for a response */
	private String destinationType;

	/** Name of the destination where a response must be sent back */
	private String replyToName;

	/** Type of the destination where a response must be sent back */
	private String replyToType;

	/** Time to live of the JMS request */
	private Long timeToLive;
	
	/** Maximum time to wait during the response */
	private Long timeToWait;

	/** Mode used to configure/describe message delivery (PERSISTENT or NON_PERSISTENT) */
	private String deliveryMode;

	/**
	 * Keys under which mediate stores the configured values in the message context. Each key
	 * matches its field name.
	 */
	public static final String CONNECTION_ALIAS = "connectionAlias";
	public static final String DESTINATION_NAME = "destinationName";
	public static final String DESTINATION_TYPE = "destinationType";

	public static final String REPLY_TO_NAME = "replyToName";
	public static final String REPLY_TO_TYPE = "replyToType";

	/**
	 * Both are stored as Long and may be null when not configured.
	 */
	public static final String TIME_TO_LIVE = "timeToLive";
	public static final String TIME_TO_WAIT = "timeToWait";
	public static final String DELIVERY_MODE = "deliveryMode";

	public String getConnectionAlias() {
		return connectionAlias;
	}

	public void setConnectionAlias(String connectionAlias) {
		this.connectionAlias = connectionAlias;
	}

	public String getDestinationName() {
		return destinationName;
	}

	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}

	public String getDestinationType() {
		return destinationType;
	}

	public void setDestinationType(String destinationType) {
		this.destinationType = destinationType;
	}

	public String getReplyToName() {
		return replyToName;
	}

	public void setReplyToName(String replyToName) {
		this.replyToName = replyToName;
	}

	public String getReplyToType() {
		return replyToType;
	}

	public void setReplyToType(String replyToType) {
		this.replyToType = replyToType;
	}

	public Long getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(Long timeToLive) {
		this.timeToLive = timeToLive;
	}

	public String getDeliveryMode() {
		return deliveryMode;
	}

	public void setDeliveryMode(String deliveryMode) {
		this.deliveryMode = deliveryMode;
	}

	public Long getTimeToWait() {
		return timeToWait;
	}

	public void setTimeToWait(Long timeToWait) {
		this.timeToWait = timeToWait;
	}

	/**
	 * Enables resolving variables in the destination and reply-to names.
	 *
	 * @param enabled
	 */
	public void setResolveVariables(boolean enabled) {
		// Only destination and reply-to names are resolved. Alias, types, times and delivery mode
		// are always passed as configured.
		resolveVariables = enabled;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.apache.synapse.mediators.AbstractMediator#mediate(org.apache.synapse.MessageContext)
	 */
	@Override
	public boolean mediate(MessageContext mediationContext) {

		// The context must be a RestMessageContext; any other type fails the cast below with a
		// ClassCastException.
		logger.debugString(() -> "AMQP routing policy started");

		// Determine the endpoint use to publish the request
		RestMessageContext restMsgContext = (RestMessageContext)mediationContext;
		restMsgContext.setProperty("JMS_ENDPOINT", "JMS");

		// Variables are created from the current context on each call, so the resolved names can
		// differ per message.
		if (resolveVariables) {
			final Variables variables = VariableFactory.createVariables(mediationContext);

			// Resolve some variables before using them as properties
			String resolvedDestName = variables.resolveVariable(getDestinationName());
			// The resolved name, not the template, is stored under the same key as the unresolved
			// branch uses.
			mediationContext.setProperty(DESTINATION_NAME, resolvedDestName);
			String resolvedReplyToName = variables.resolveVariable(getReplyToName());
			mediationContext.setProperty(REPLY_TO_NAME, resolvedReplyToName);

			// The tracer records the values after resolution. The lambdas capture the effectively
			// final locals.
			GatewayTracer.instance.get().input("destinationNameAfterVarResolution", ()-> resolvedDestName);
			GatewayTracer.instance.get().input("replyToNameAfterVarResolution", ()-> resolvedReplyToName);

		} else {

			mediationContext.setProperty(DESTINATION_NAME, getDestinationName());
			mediationContext.setProperty(REPLY_TO_NAME, getReplyToName());
		}

		// These keys are set on every call, null included, replacing any value the context held
		// under the same name.
		mediationContext.setProperty(CONNECTION_ALIAS, getConnectionAlias());
		mediationContext.setProperty(DESTINATION_TYPE, getDestinationType());
		mediationContext.setProperty(REPLY_TO_TYPE, getReplyToType());
		mediationContext.setProperty(TIME_TO_LIVE, getTimeToLive());
		mediationContext.setProperty(TIME_TO_WAIT, getTimeToWait());
		mediationContext.setProperty(DELIVERY_MODE, getDeliveryMode());

		// Executing the AMQP transport "send" is managed by a PGHttpEndpoint
		PGHttpEndpoint pgHttpEndpoint = new PGHttpEndpoint();
		APIGatewayTransportManager transportManager = (APIGatewayTransportManager) BeanConfigUtil.getInstance().getBean("transportManager");
		pgHttpEndpoint.setTransportManager(transportManager);
		// All routing properties are placed in the context before this send.
		pgHttpEndpoint.send(mediationContext);

		logger.debugString(() -> "AMQP routing policy finished");

		// Returns true once send returns. An exception from send propagates to the caller.
		return true;
	}
}
