/*
 * Turns a policy violation event into an APIPortalEvent for the API Portal destination. format
 * accepts only a PGPolicyViolationEvent and logs and returns null otherwise. makeEvent fills
 * fields for the API, operation, consumer, session, alert and response code. A violation carries a
 * single application name and its own application id, so consumerName and consumerId come straight
 * from the event rather than from a joined list.
 */
package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGPolicyViolationEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.utils.CollectionUtils;

import java.io.Serializable;

/**
 * Formats policy violation events for API Portal publishing.
 */
public class APIPortalPVFormatter extends APIPortalBaseFormatter {

	// spring bean name
	public static final String BEAN_NAME = "APIPortalPVFormatter";

	protected APIPortalPVFormatter() {
		super(DestinationConfigType.APIPORTAL, EventType.PolicyViolation);
	}

	public Serializable format(Event inEvent, DestinationConfig inCfg)
			throws Exception {
		APIPortalEvent apiportalEvent = null;

		if (inEvent instanceof PGPolicyViolationEvent) {
			apiportalEvent = makeEvent((PGPolicyViolationEvent) inEvent);
		} else {
			LOG_RES.logger().error(
					"0205.1105",
					new Object[] { PGPolicyViolationEvent.class.getName(), inEvent });
		}
		// Null when the input was not a PGPolicyViolationEvent, so callers must cope with a null
		// result.
		return apiportalEvent;
	}

	/*
	 * Creates an APIPortalEvent from the specified policy violation event object.
	 */
	private APIPortalEvent makeEvent(PGPolicyViolationEvent pvEvent) {
		APIPortalEvent apiportalEvent = new APIPortalEvent(EventType.PolicyViolation,
				getTypeName());

		apiportalEvent.addField("eventType",
				formatValueForField(apiportalEvent.getTypeName()));
		apiportalEvent.addField("targetName", 
				formatValueForField(PolicyGateway.getInstance().getTargetName()));

		// A missing event timestamp falls back to the time of formatting, so creationDate is
		// always filled.
		long ts = (pvEvent.getTimestamp() == null) ? System.currentTimeMillis()
				: pvEvent.getTimestamp().getTimeInMillis();
		apiportalEvent.addField("creationDate", ts);
		// The id is formatted first, and only the formatted value is then passed through
		// removeUddiPrefix.
		apiportalEvent.addField("apiId", CollectionUtils.removeUddiPrefix(formatValueForField(pvEvent.getApiId()))); 
		apiportalEvent.addField("apiName", formatValueForField(pvEvent.getApiName()));
		apiportalEvent.addField("apiVersion", formatValueForField(pvEvent.getApiVersion()));
		apiportalEvent.addField("operationName", formatValueForField(pvEvent.getOperationName()));
		// The single name passes through formatApplication and then through formatValueForField
		// before it is stored.
		apiportalEvent.addField("consumerName", formatValueForField(formatApplication(pvEvent.getApplicationName())));
		apiportalEvent.addField("consumerIp", formatValueForField(pvEvent.getApplicationIP()));
		apiportalEvent.addField("sessionId", formatValueForField(pvEvent.getSessionId()));
		apiportalEvent.addField("alertSource", formatValueForField(pvEvent.getAlertSource()));

		// A null alert type becomes an empty string before formatting, so toString is only called
		// on a non-null value.
		String alertStr = (pvEvent.getAlertType() == null) ? "" : pvEvent
				.getAlertType().toString();
		apiportalEvent.addField("alertType", formatValueForField(alertStr));

		apiportalEvent.addField("alertDesc", formatValueForField(pvEvent.getDescription()));
		// consumerId is taken from the event's own application id, not derived from the name.
		apiportalEvent.addField("consumerId", formatValueForField(pvEvent.getApplicationId()));
		apiportalEvent.addField("responseCode", formatValueForField(pvEvent.getResponseCode()));
	
		return apiportalEvent;
	}
}
