package com.zallador.pg.pgmen.processors;

import com.zallador.pg.exceptions.PolicyViolationException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.ErrorEvent;
import com.zallador.pg.pgmen.events.EventMarker;
import com.zallador.pg.pgmen.events.EventMarkerFactory;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PolicyViolationEvent;
import com.zallador.pg.pgmen.events.apiportal.APIPortalEventPublisher;
import com.zallador.pg.pgmen.events.apiportal.APIPortalPublisher;
import com.zallador.pg.pgmen.events.eda.EDAEventPublisher;
import com.zallador.pg.pgmen.events.eda.PgMenEdaConfiguration;
import com.zallador.pg.pgmen.events.es.ESClientAdapter;
import com.zallador.pg.pgmen.events.es.ESEventPublisher;
import com.zallador.pg.pgmen.events.snmp.SnmpEventPublisher;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.util.ConfigUtil;

/**
 * This class is responsible for the general handling of an unsuccessful service invocation.
 * In most cases the service invocation represents a policy violation, but it can also be due to
 * other types of errors such as missing user credentials.
 */

public class BadInvocationProcessor extends DCProcessor {

	/**
	 * This logger hides DCProcessor.LOG_RES. run() in the superclass logs through its own logger,
	 * while the methods in this class log through this one. BUNDLE_NAME and CLASS_LOADER hide the
	 * superclass fields in the same way.
	 */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			BadInvocationProcessor.class, PGLoggingResources.LoggingFacility.MEN_PROCESSORS);

	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

	private ServiceInvokeEvent svcInvokeEvent = null;

	/**
	 * The same event instance is used for SNMP, EDA, ES and API Portal publishing. The fault
	 * reason should be non-null, because error events read its localized message.
	 */
	public BadInvocationProcessor(ServiceInvokeEvent inEvent) {
		this.svcInvokeEvent = inEvent;
	}

	@Override
	protected void exec() throws Exception {
		// On the SNMP path, a policy violation is sent as such only when policy violation events
		// are enabled. Otherwise it falls back to an error event if error events are enabled. Any
		// other fault is only ever sent as an error event.
		try {
			if (isPolicyViolation(svcInvokeEvent)) {
				if (pvEventsPublished()) {
					publishPolicyViolationEvent(svcInvokeEvent);
				} else	if (errorEventsPublished()) {
					publishErrorEvent(svcInvokeEvent);
				}
			} else {
				if (errorEventsPublished()) {
					publishErrorEvent(svcInvokeEvent);
				}
			}
		} catch (PgMenException e) {
			// Only PgMenException is absorbed here, so EDA, ES and API Portal publishing still
			// run. Any other exception skips them and is recorded by DCProcessor.run().
			LOG_RES.logger().warn("0205.0032", new Object[]{ e.getMessage() }, e);
			// NOT rethrowing this exception, as we still want to publish the event
		}
		// Each channel below builds its own event and, when markers are enabled, its own marker.
		// The event is built even when that channel is disabled.
		publishEventToEDA(svcInvokeEvent);
		publishEventToES(svcInvokeEvent);
		publishEventToAPIPortal(svcInvokeEvent);
	}

	/**
	 * Analyzes the specified service invoke event to determine if it was caused by
	 * a policy violation. Method will return true if the event is caused by a
	 * policy violation, otherwise false. 
	 * 
	 * @param inEvent The service invoke event to analyze.
	 * @return True if the event represents a policy violation, otherwise false.
	 * @throws Exception
	 */
	private boolean isPolicyViolation(ServiceInvokeEvent inEvent) throws Exception {
		// A null fault reason fails the instanceof test, so it is classified as not a policy
		// violation.
		boolean returnValue = false;

		Throwable cause = inEvent.getFaultReason();
		if (cause instanceof PolicyViolationException) {
			returnValue = true;
		}

		return returnValue;
	}

	/**
	 * Unlike the SNMP path in exec(), there is no fallback here: policy violations follow only the
	 * policy violation flag, and other faults follow only the error flag.
	 */
	private void publishEventToEDA(ServiceInvokeEvent inEvent) throws Exception {
		DCEvent evt;
		boolean shldSendEvent = false;

		if (isPolicyViolation(inEvent)) {
			evt = createPolicyViolationEvent(inEvent);
			shldSendEvent = pvEventsPublishedToEda();
		} else {
			evt = createErrorEvent(inEvent);
			shldSendEvent = errorEventsPublishedToEda();		
		}

		if (shldSendEvent) {
			EDAEventPublisher.publishIfAppropriate(evt);
		} else {
			// this message is logged to make it obvious in the logs that EDA PV and Error
			// events are disabled, and no events are being sent out
			LOG_RES.logger().info("0205.0711");
		}
	}

	/**
	 * Same rule as publishEventToEDA, read from the ES configuration.
	 */
	private void publishEventToES(ServiceInvokeEvent inEvent) throws Exception {
		DCEvent evt;
		boolean shldSendEvent = false;

		if (isPolicyViolation(inEvent)) {
			evt = createPolicyViolationEvent(inEvent);
			shldSendEvent = pvEventsPublishedToES();
		} else {
			evt = createErrorEvent(inEvent);
			shldSendEvent = errorEventsPublishedToES();		
		}

		if (shldSendEvent) {
			ESEventPublisher.publishIfAppropriate(evt);
		} else {
			// this message is logged to make it obvious in the logs that ES PV and Error
			// events are disabled, and no events are being sent
			LOG_RES.logger().info("0205.0723");
		}
	}

	/**
	 * Same rule as publishEventToEDA, read from the API Portal configuration.
	 */
	private void publishEventToAPIPortal(ServiceInvokeEvent inEvent) throws Exception {
		DCEvent evt;
		boolean shldSendEvent = false;

		if (isPolicyViolation(inEvent)) {
			evt = createPolicyViolationEvent(inEvent);
			shldSendEvent = pvEventsPublishedToAPIPortal();
		} else {
			evt = createErrorEvent(inEvent);
			shldSendEvent = errorEventsPublishedToAPIPortal();		
		}

		if (shldSendEvent) {
			APIPortalEventPublisher.publishIfAppropriate(evt);
		} else {
			// this message is logged to make it obvious in the logs that API Portal PV and Error
			// events are disabled, and no events are being sent
			LOG_RES.logger().info("0205.1101");
		}
	}
	
	/**
	 * Creates a policy violation event from the service invoke event and publishes it via SNMP.
	 * 
	 * @param inEvent  The service invoke event to publish.
	 * @throws Exception
	 */
	private void publishPolicyViolationEvent(ServiceInvokeEvent inEvent) throws Exception {
		// Publisher failures are logged and swallowed. Exceptions from building the event
		// propagate to exec().
		PolicyViolationEvent evt = createPolicyViolationEvent(inEvent);
		try {
			SnmpEventPublisher publisher = new SnmpEventPublisher(evt);
			publisher.publishIfAppropriate();
		} catch(PgMenException e) {
			// log exception without rethrowing it
			LOG_RES.logger().error("0205.0005",
					new Object[]{ "SNMP", e.getMessage() }, e);
		}
	}

	/**
	 * Checks the shared configuration object for the PgMen component, and determines if policy violation
	 * events should be published.
	 * 
	 * @return True if policy violation events should be published, otherwise false.
	 * @throws Exception
	 */
	private boolean pvEventsPublished() throws Exception {
		// The flag is fetched from the configuration manager on every call rather than held by
		// this processor.
		PgMenConfiguration cfg = ConfigManager.inst().getConfigurationBean();
		boolean rc = cfg.isPolicyViolationEventPublished();
		// need to log this as we use it
		LOG_RES.logger().debug("0206.0019", rc);

		return rc;
	}

	/**
	 * Checks the shared configuration object for the PgMen component, and determines if error events 
	 * should be published.
	 * 
	 * @return True if error events should be published, otherwise false.
	 * @throws Exception
	 */
	private boolean errorEventsPublished() throws Exception {
		PgMenConfiguration cfg = ConfigManager.inst().getConfigurationBean();
		boolean rc = cfg.isErrorEventPublished();
		// need to log this as we use it
		LOG_RES.logger().debug("0206.0020", rc);

		return rc;
	}

	/**
	 * Checks the shared configuration object for the PgMen component, and determines if policy violation
	 * events should be published to the Event Integration Framework server.
	 * 
	 * @return True if policy violation events should be published, otherwise false.
	 * @throws Exception
	 */
	private boolean pvEventsPublishedToEda() throws Exception {
		PgMenEdaConfiguration cfg = ConfigManager.inst().getEdaConfigurationBean();
		boolean rc = cfg.isPolicyViolationEventPublished();
		// need to log this as we use it
		LOG_RES.logger().debug("0205.0709", rc);

		return rc;
	}

	/**
	 * Checks the shared configuration object for the PgMen component, and determines if error events 
	 * should be published to the Event Integration Framework server.
	 * 
	 * @return True if error events should be published, otherwise false.
	 * @throws Exception
	 */
	private boolean errorEventsPublishedToEda() throws Exception {
		PgMenEdaConfiguration cfg = ConfigManager.inst().getEdaConfigurationBean();
		boolean rc = cfg.isErrorEventPublished();
		// need to log this as we use it
		LOG_RES.logger().debug("0205.0710", rc);

		return rc;
	}

	/**
	 * Checks the shared configuration object for the PgMen component, and determines if policy violation
	 * events should be published to the ElasticSearch.
	 * 
	 * @return True if policy violation events should be published, otherwise false.
	 * @throws Exception
	 */
	private boolean pvEventsPublishedToES() throws Exception {
		ESClientAdapter cfg = ConfigManager.inst().getEsConfigurationBean();
		boolean rc = cfg.isPubPolicyViolationEventsEnabled();
		// need to log this as we use it
		LOG_RES.logger().debug("0205.0725", rc);
		
		return rc;
	}

	/**
	 * Checks the shared configuration object for the API Portal Publisher, and determines if policy violation
	 * events should be published to API Portal.
	 * 
	 * @return True if policy violation events should be published, otherwise false.
	 * @throws Exception
	 */
	private boolean pvEventsPublishedToAPIPortal() throws Exception {
		APIPortalPublisher cfg = ConfigManager.inst().getAPIPortalConfigurationBean();
		boolean rc = cfg.isPubPolicyViolationEventsEnabled();
		// need to log this as we use it
		LOG_RES.logger().debug("0205.1103", rc);
		
		return rc;
	}
	
	/**
	 * Checks the shared configuration object for the PgMen component, and determines if error monitoring 
	 * events should be published to ElasticSearch.
	 * 
	 * @return True if error monitoring events should be published, otherwise false.
	 * @throws Exception
	 */
	private boolean errorEventsPublishedToES() throws Exception {
		ESClientAdapter cfg = ConfigManager.inst().getEsConfigurationBean();
		boolean rc = cfg.isPubErrorEventsEnabled();
		// need to log this as we use it
		LOG_RES.logger().debug("0205.0726", rc);
		
		return rc;
	}

	/**
	 * Checks the shared configuration object for the API Portal Publisher, and determines if error monitoring 
	 * events should be published to API Portal.
	 * 
	 * @return True if error monitoring events should be published, otherwise false.
	 * @throws Exception
	 */
	private boolean errorEventsPublishedToAPIPortal() throws Exception {
		APIPortalPublisher cfg = ConfigManager.inst().getAPIPortalConfigurationBean();
		boolean rc = cfg.isPubErrorEventsEnabled();
		// need to log this as we use it
		LOG_RES.logger().debug("0205.1104", rc);
		
		return rc;
	}

	/**
	 * Creates an error event from the service invoke event and publishes it via SNMP.
	 * 
	 * @param inEvent  The service invoke event to publish.
	 * @throws Exception
	 */
	private void publishErrorEvent(ServiceInvokeEvent inEvent) throws Exception {
		ErrorEvent evt = createErrorEvent(inEvent);
		try {
			SnmpEventPublisher publisher = new SnmpEventPublisher(evt);
			publisher.publishIfAppropriate();
		} catch(PgMenException e) {
			// log exception without rethrowing it
			LOG_RES.logger().error("0205.0005",
					new Object[]{ "SNMP", e.getMessage() }, e);
		}
	}

	/**
	 * Create a policy violation event based on the parameters of this Service Invoke Event.
	 * 
	 * @return A policy violation event based on the specified service invoke event 
	 * @throws Exception
	 */
	private PolicyViolationEvent createPolicyViolationEvent(ServiceInvokeEvent inEvent) throws Exception {
		PolicyViolationEvent returnEvt = new PolicyViolationEvent(inEvent);
	
		Throwable cause = inEvent.getFaultReason();
		// This cast holds only when isPolicyViolation() returned true, and every caller checks
		// that before creating this event.
		PolicyViolationException pvCause = (PolicyViolationException)cause;

		// The key is null when the service manager knows no service of this name.
		returnEvt.setServiceKey(getServiceKey(inEvent.getServiceName()));
		returnEvt.setAlertSource(pvCause.getPolicyName());
		returnEvt.setDescription(pvCause.getDescription());	

		if (EventMarkerFactory.inst().isEventMarkerEnabled()) {
			EventMarker eventMarker = EventMarkerFactory.inst().createMarker(inEvent.getServiceName(), 
					EventType.PolicyViolation.getMne());
			returnEvt.setEventMarker(eventMarker);
		}

		return returnEvt;
	}

	/**
	 * Create an error event based on the parameters of this Service Invoke Event.  
	 * 
	 * @return An error event based on the specified Service Invoke Event.
	 * @throws Exception
	 */
	private ErrorEvent createErrorEvent(ServiceInvokeEvent inEvent) throws Exception {
		ErrorEvent returnEvt = new ErrorEvent(inEvent);

		returnEvt.setServiceKey(getServiceKey(inEvent.getServiceName()));
		
		Throwable cause = inEvent.getFaultReason();
		returnEvt.setErrorSource(inEvent.getServiceName());
		// The fault reason must be non-null here, and the description may still be null if the
		// cause has no message.
		returnEvt.setDescription( cause.getLocalizedMessage() );	

		if (EventMarkerFactory.inst().isEventMarkerEnabled()) {
			EventMarker eventMarker = EventMarkerFactory.inst().createMarker(inEvent.getServiceName(), 
					EventType.Error.getMne());
			returnEvt.setEventMarker(eventMarker);
		}

		return returnEvt;
	}
	
	private String getServiceKey(String serviceName) {
		// Stays null when the service manager has no service under this name.
		String serviceKey = null;

		// get the matching Service from the Service Manager
		Service pgService = getServiceManager().get(serviceName);
				
		if (pgService != null) {
			serviceKey = pgService.getServiceKey();
		}

		return 	serviceKey;
	}

	/**
	 * The bean is looked up on each call, not cached.
	 */
	public ServiceManager getServiceManager() {
    	return (ServiceManager)ConfigUtil.getInstance().getBean("serviceManager");
    }

}
