package com.zallador.pg.pgmen.processors;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.IPolicyViolationException;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.config.BaseConfigManager;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.config.PgMenCustomDestinationConfiguration;
import com.zallador.pg.pgmen.config.PgMenESConfiguration;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventMarker;
import com.zallador.pg.pgmen.events.EventMarkerFactory;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGErrorEvent;
import com.zallador.pg.pgmen.events.PGPolicyViolationEvent;
import com.zallador.pg.pgmen.events.custom.CustomDestinationEventPublisher;
import com.zallador.pg.pgmen.events.es.ESEventPublisher;
import com.zallador.pg.pgmen.events.gateway.GatewayEventPublisher;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.List;

/*******************************************************************************
 * The Class BaseBadInvocationProcessor.
 */
public class BaseBadInvocationProcessor extends DCProcessor {
	
	/** The Constant LOG_RES. */
	protected final static ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			          .getLoggingResources(BaseBadInvocationProcessor.class, 
		                      ILoggerProvider.LoggingFacility.MEN_PROCESSORS);
	
	/** The Constant CLASS_LOADER. */
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
	
	/** The svc invoke event. */
	protected ServiceInvokeEvent svcInvokeEvent;
	
	
	/**
	 * Instantiates a new bad invocation processor.
	 *
	 * @param inEvent the input event
	 */
	public BaseBadInvocationProcessor(ServiceInvokeEvent inEvent) {
		// Every publish path in exec reads this one event, so the processor handles a single
		// invocation.
		svcInvokeEvent = inEvent;
	}
	
	/* (non-Javadoc)
	 * @see com.zallador.pg.pgmen.processors.DCProcessor#exec()
	 */
	@Override
	protected void exec() throws Exception {
		// Gateway publication prefers a policy-violation event. When those are disabled, it falls
		// back to an error event if error events are enabled. Only RuntimeExceptions are caught
		// and logged here. A checked exception leaves exec and skips the ES and custom-destination
		// steps below.
		try {
			if (isPolicyViolation(svcInvokeEvent)) {
				if (pvEventsPublished()) {
					publishPolicyViolationEvent(svcInvokeEvent);
				} else if (errorEventsPublished()) {
					publishErrorEvent(svcInvokeEvent);
				}
			} else if (errorEventsPublished()) {
				publishErrorEvent(svcInvokeEvent);
			}
		} catch (RuntimeException e) {
			LOG_RES.logger().warn("0205.0032", new Object[]{e.getMessage()}, e);
		}
		// These run whatever the gateway path published, and their exceptions are not caught in
		// this method.
		publishEventToES(svcInvokeEvent);
		publishEventToCustomDestination(svcInvokeEvent);
	}
	
	@Override
	protected String getBundleName() {
		return LOG_RES.bundleName();
	}
	
	/**
	 * Publish policy violation event.
	 *
	 * @param inEvent the input event
	 * @throws Exception the exception
	 */
	protected void publishPolicyViolationEvent(ServiceInvokeEvent inEvent) throws Exception {
		PGPolicyViolationEvent evt = createPolicyViolationEvent(inEvent);
		try {
			GatewayEventPublisher.publishIfAppropriate(evt);
		} catch (RuntimeException e) {
			LOG_RES.logger().error("0205.0005", new Object[]{"SNMP", e.getMessage()}, e);
		}
	}
	
	/**
	 * Checks if is policy violation.
	 *
	 * @param inEvent the input event
	 * @return true, if is policy violation
	 * @throws Exception the exception
	 */
	protected boolean isPolicyViolation(ServiceInvokeEvent inEvent) throws Exception {
		// A null fault reason is not an IPolicyViolationException, so such events take the error
		// branch.
		Throwable cause = inEvent.getFaultReason();
		return (cause instanceof IPolicyViolationException);
	}
	
	/**
	 * Publish error event.
	 *
	 * @param inEvent the input event
	 * @throws Exception the exception
	 */
	protected void publishErrorEvent(ServiceInvokeEvent inEvent) throws Exception{
		PGErrorEvent evt = createErrorEvent(inEvent);
		try{
			GatewayEventPublisher.publishIfAppropriate(evt);
		} catch (RuntimeException e) {
			LOG_RES.logger().error("0205.0005", new Object[]{"SNMP", e.getMessage()}, e);
		}
	}
	
	/**
	 * Publish event to ES.
	 *
	 * @param inEvent the input event
	 * @throws Exception the exception
	 */
	protected void publishEventToES(ServiceInvokeEvent inEvent) throws Exception {
		DCEvent evt;
		boolean shldSendEvent;
		// Unlike the gateway path, this has no fallback. A policy violation is not sent as an
		// error event when policy-violation publishing to ES is off.
		if (isPolicyViolation(inEvent)) {
			evt = createPolicyViolationEvent(inEvent); 
			shldSendEvent = pvEventsPublishedToES();
		} else {
			evt = createErrorEvent(inEvent);
			shldSendEvent = errorEventsPublishedToES();
		}
		if (shldSendEvent) {
			ESEventPublisher.publishIfAppropriate(evt);
		}		
	}
	
	/**
	 * Publish event to custom destination.
	 *
	 * @param inEvent the input event
	 * @throws Exception the exception
	 */
	protected void publishEventToCustomDestination(ServiceInvokeEvent inEvent) throws Exception {
		List<PolicyAction> customDestinations = BaseUtils.getCustomDestinations();
		PgMenCustomDestinationConfiguration cfg = BaseConfigManager.getCustomDestinationConfigurationBean();
		DCEvent evt;
		List<String> destinationIds;
		boolean shldSendEvent;
		// The destination ids are chosen by event kind from the configured custom destinations. An
		// empty list means the event is not published to any custom destination.
		if (isPolicyViolation(inEvent)) {
			evt = createPolicyViolationEvent(inEvent);
			destinationIds = cfg.getPVEventDestinations(customDestinations);
			shldSendEvent = pvEventsPublishedToCustomDestination(destinationIds);
		} else {
			evt = createErrorEvent(inEvent);
			destinationIds = cfg.getErrorEventDestinations(customDestinations);
			shldSendEvent = errorEventsPublishedToCustomDestination(destinationIds);
		}		
		if (shldSendEvent) {
			CustomDestinationEventPublisher.publishIfAppropriate(evt, destinationIds.toArray(new String[0]));
		}
	}	
	
	/**
	 * Checks if is PV events published to custom destinations.
	 *
	 * @return true, if is PV events published to custom destinations
	 */
	protected boolean pvEventsPublishedToCustomDestination(List<String> destinationIds) {
		// Publication is enabled exactly when at least one destination id was resolved for
		// policy-violation events.
		boolean rc = !destinationIds.isEmpty();
		LOG_RES.logger().debug("0205.0744", new Boolean[]{rc});
		LOG_RES.logger().debugString(() -> "Policy Violation event publication enabled for custom destinations " + destinationIds);
		return rc;
	}	
	
	/**
	 * Error events published to custom destinations
	 *
	 * @return true, if error events published to custom destinations
	 */
	private boolean errorEventsPublishedToCustomDestination(List<String> destinationIds) {
		// Publication is enabled exactly when at least one destination id was resolved for error
		// events.
		boolean rc = !destinationIds.isEmpty();
		LOG_RES.logger().debug("0205.0743", new Boolean[]{rc});
		LOG_RES.logger().debugString(() -> "Error event publication enabled for custom destinations " + destinationIds);
		return rc;
	}
	
	/**
	 * Checks if is PV events published.
	 *
	 * @return true, if is PV events published
	 * @throws Exception the exception
	 */
	protected boolean pvEventsPublished() throws Exception{
		PgMenConfiguration cfg = BaseConfigManager.getConfigurationBean();
		boolean rc = cfg.isPolicyViolationEventPublished();
		LOG_RES.logger().debug("0206.0019", new Boolean[]{rc});
		return rc;
	}
	
	/**
	 * Checks if is PV events published to ES.
	 *
	 * @return true, if is PV events published to ES
	 * @throws Exception the exception
	 */
	protected boolean pvEventsPublishedToES() throws Exception {
		PgMenESConfiguration cfg = BaseConfigManager.getESConfigurationBean();
		boolean rc = cfg.isPolicyViolationEventPublished();
		LOG_RES.logger().debug("0205.1115", new Boolean[]{rc});
		return rc;
	}
	
	/**
	 * Error events published to ES
	 *
	 * @return true, if error events published to ES
	 * @throws Exception the exception
	 */
	private boolean errorEventsPublishedToES() throws Exception {
		PgMenESConfiguration cfg = BaseConfigManager.getESConfigurationBean();
		boolean rc = cfg.isErrorEventPublished();
		LOG_RES.logger().debug("0205.1116", new Boolean[]{rc});
		return rc;
	}	
	
	/**
	 * Checks if is error events published.
	 * 
	 * @return true, if is error events published
	 */
	protected boolean errorEventsPublished() {
		PgMenConfiguration cfg = BaseConfigManager.getConfigurationBean();
		boolean rc = cfg.isErrorEventPublished();
		LOG_RES.logger().debug("0206.0020", new Boolean[]{rc});
		return rc;
	}
	
	/**
	 * Creates the policy violation event.
	 *
	 * @param inEvent the in event
	 * @return the PG policy violation event
	 * @throws Exception the exception
	 */
	protected PGPolicyViolationEvent createPolicyViolationEvent(ServiceInvokeEvent inEvent) throws Exception{
		PGPolicyViolationEvent returnEvt = new PGPolicyViolationEvent(inEvent);
		Throwable cause = inEvent.getFaultReason();	
		// Callers must reach this only after isPolicyViolation returned true. Any other fault
		// reason makes this cast throw ClassCastException.
		IPolicyViolationException pvCause = (IPolicyViolationException) cause;		
		returnEvt.setApiId(inEvent.getApiId());
		returnEvt.setAlertSource(pvCause.getPolicyName());
		String description = pvCause.getDescription();
		returnEvt.setDescription(description);
		EventMarkerFactory emf = (EventMarkerFactory) ConfigProvider.getInstance().getBeanProvider().getBean("eventMarkerFactory");
		// A marker is attached only when the factory has markers enabled. The PolicyViolation
		// mnemonic distinguishes it from markers on error events.
		if (emf.isEventMarkerEnabled()){
			EventMarker eventMarker = emf.createMarker(inEvent.getApiId(), EventType.PolicyViolation.getMne());
			returnEvt.setEventMarker(eventMarker);
		}
		return returnEvt;
	}
	
	/**
	 * Creates the error event.
	 *
	 * @param inEvent the in event
	 * @return the PG error event
	 * @throws Exception the exception
	 */
	protected PGErrorEvent createErrorEvent(ServiceInvokeEvent inEvent) throws Exception{
		PGErrorEvent returnEvt = new PGErrorEvent(inEvent);
		returnEvt.setApiId(inEvent.getApiId());
		// The fault reason must be non-null, because its localized message becomes the event
		// description.
		Throwable cause = inEvent.getFaultReason();	
		// The API id serves both as the event's API id and as its error source.
		returnEvt.setErrorSource(inEvent.getApiId());
		returnEvt.setDescription(cause.getLocalizedMessage());
		returnEvt.setCorrelationID(inEvent.getCorrelationID());
		// The header name is matched ignoring case, because HTTP header names are
		// case-insensitive.
		returnEvt.setUserAgent(RuntimeHttpUtils.getHeaderIgnoreCase(inEvent.getRequestHeaders(), "User-Agent"));
		
		EventMarkerFactory emf = (EventMarkerFactory) ConfigProvider.getInstance().getBeanProvider().getBean("eventMarkerFactory");
		if (emf.isEventMarkerEnabled()){
			EventMarker eventMarker = emf.createMarker(inEvent.getApiId(), EventType.Error.getMne());
			returnEvt.setEventMarker(eventMarker);
		}
		return returnEvt;
	}
}
