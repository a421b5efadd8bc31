/*
 * Turns a PolicyViolationEvent into an APIPortalEvent for the API Portal destination. format
 * dispatches on the event type, and makeEvent fills the fields. Input of any other event type is
 * logged and gives null. The field set is close to the monitor formatter's, but it has a single
 * consumer name and no monitored attribute.
 */
package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PolicyViolationEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.util.CollectionUtils;

import java.io.Serializable;

/**
 * Formatter for <code>PolicyViolationEvent</code>.  
 */
public class APIPortalPVFormatter extends APIPortalBaseFormatter {
	public static final String BEAN_NAME = "APIPortalPVFormatter";

	protected APIPortalPVFormatter() {
		super(DestinationConfigType.APIPORTAL, EventType.PolicyViolation);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
		APIPortalEvent apiportalEvent = null;
		if (inEvent instanceof PolicyViolationEvent) {
			apiportalEvent = makeEvent((PolicyViolationEvent) inEvent);
		} else {
			LOG_RES.logger().error("0205.1105", new Object[] {PolicyViolationEvent.class.getName(), inEvent});
		}
		return apiportalEvent;		
	}
	
	/**
	 * Make <code>APIPortalEvent</code> for the specified <code>PolicyViolationEvent</code>.
	 * 
	 * @param pvEvent PV event
	 * 
	 * @return <code>APIPortalEvent</code> instance
	 */
	private APIPortalEvent makeEvent(PolicyViolationEvent pvEvent) {
		APIPortalEvent apiportalEvent = new APIPortalEvent(EventType.PolicyViolation, getTypeName());
		apiportalEvent.addField("eventType", formatValueForField(apiportalEvent.getTypeName()));
		apiportalEvent.addField("targetName", formatValueForField(PolicyGateway.getInstance().getTargetName()));
		// Falls back to the current time when the event carries no timestamp.
		long ts = pvEvent.getTimestamp() == null ? System.currentTimeMillis() : pvEvent.getTimestamp().getTimeInMillis();
		apiportalEvent.addField("creationDate", ts);
		// Unlike the monitor and performance formatters, which use the service name for apiId,
		// this one takes apiId from the service key. apiName then comes from getServiceName.
		apiportalEvent.addField("apiId", CollectionUtils.removeUddiPrefix(formatValueForField(pvEvent.getServiceKey())));
		apiportalEvent.addField("apiName", formatValueForField(pvEvent.getServiceName()));
		apiportalEvent.addField("apiVersion", formatValueForField(pvEvent.getServiceVersion()));
		apiportalEvent.addField("operationName", formatValueForField(pvEvent.getOperationName()));
		// The event has one consumer name, so no joining is done. It is formatted by
		// formatConsumer and then by formatValueForField.
		apiportalEvent.addField("consumerName", formatValueForField(formatConsumer(pvEvent.getConsumerName())));
		apiportalEvent.addField("consumerIp", formatValueForField(pvEvent.getConsumerIP()));
		apiportalEvent.addField("sessionId", formatValueForField(pvEvent.getSessionId()));
		apiportalEvent.addField("alertSource", formatValueForField(pvEvent.getAlertSource()));
		// A null alert type is turned into an empty string before formatting, to avoid calling
		// toString on null.
		String alertStr = pvEvent.getAlertType() == null ? "" : pvEvent.getAlertType().toString();
		apiportalEvent.addField("alertType", formatValueForField(alertStr));
		apiportalEvent.addField("alertDesc", formatValueForField(pvEvent.getDescription()));
		// The consumer id is derived from the same raw consumer name that feeds consumerName.
		apiportalEvent.addField("consumerId", formatValueForField(getConsumerId(pvEvent.getConsumerName())));
		return apiportalEvent;
	}
}
