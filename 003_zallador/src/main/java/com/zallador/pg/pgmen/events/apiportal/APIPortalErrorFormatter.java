/*
 * Turns a gateway error event into an APIPortalEvent holding flat, named fields for the portal.
 * format checks the event type and hands matching events to makeEvent, which copies each value
 * across, turning null strings into empty strings so that every key is present with a non-null
 * value. Any other event type is logged and yields null.
 */
package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGErrorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.utils.CollectionUtils;

import java.io.Serializable;

/**
 * Formatter class for Gateway error events.
 * 
 */
public class APIPortalErrorFormatter extends APIPortalBaseFormatter {
	public static final String BEAN_NAME = "APIPortalErrorFormatter";
	
	/**
	 * Class constructor
	 */
	protected APIPortalErrorFormatter(){
		super(DestinationConfigType.APIPORTAL, EventType.Error);
	}
	
	/* (non-Javadoc)
	 * @see com.zallador.pg.pgmen.events.EventFormatter#format()
	 */
	public Serializable format(Event inEvent, DestinationConfig inCfg) throws Exception {
		APIPortalEvent apiportalEvent = null;
		// A null event fails this check too, so it is logged and null is returned rather than an
		// exception being thrown.
		if((Object)inEvent instanceof PGErrorEvent) {
			PGErrorEvent errEvent = (PGErrorEvent)(Object)inEvent;
			apiportalEvent = makeEvent(errEvent);
		}
		else
			LOG_RES.logger().error("0205.1105", new Object[]{PGErrorEvent.class.getName(), inEvent});
			
		return apiportalEvent;
	}

	/**
	 * Create the APIEvent audience APIPortalEvent.
	 * @param errEvent -- Source PGError event
	 */
	private APIPortalEvent makeEvent(PGErrorEvent errEvent) {
		long ts = 0;
		
		// The type name comes from the inherited typeName field, which stays null unless
		// setTypeName was called; the eventType field then becomes an empty string.
		APIPortalEvent apiportalEvent = new APIPortalEvent(EventType.Error, getTypeName());
		apiportalEvent.addField("eventType", formatValueForField(apiportalEvent.getTypeName()));
		apiportalEvent.addField("targetName", formatValueForField(PolicyGateway.getInstance().getTargetName()));

		// A missing timestamp falls back to the current time, and creationDate is stored as a long
		// in milliseconds, not as a formatted date string.
		ts = (errEvent.getTimestamp() == null ? System.currentTimeMillis() : errEvent.getTimestamp().getTimeInMillis());
		apiportalEvent.addField("creationDate", ts);

		// The null-to-empty step runs first, so removeUddiPrefix receives "" instead of null.
		apiportalEvent.addField("apiId", CollectionUtils.removeUddiPrefix(formatValueForField(errEvent.getApiId())));
		apiportalEvent.addField("apiName", formatValueForField(errEvent.getApiName()));
		apiportalEvent.addField("apiVersion", formatValueForField(errEvent.getApiVersion()));
		apiportalEvent.addField("operationName", formatValueForField(errEvent.getOperationName()));
		// formatApplication maps "" to "Unknown" and trims other names, while null passes through
		// and the outer call turns it into "". For example, " app " becomes "app", "" becomes
		// "Unknown", and null becomes "".
		apiportalEvent.addField("consumerName", formatValueForField(formatApplication(errEvent.getApplicationName())));
		apiportalEvent.addField("consumerIp", formatValueForField(errEvent.getApplicationIP()));
		apiportalEvent.addField("sessionId", formatValueForField(errEvent.getSessionId()));
		apiportalEvent.addField("errorDesc", formatValueForField(errEvent.getDescription()));
		apiportalEvent.addField("consumerId", formatValueForField(errEvent.getApplicationId()));
		apiportalEvent.addField("responseCode", formatValueForField(errEvent.getResponseCode()));
		apiportalEvent.addField("correlationID", formatValueForField(errEvent.getCorrelationID()));
		
        return apiportalEvent;	
	} //END:  makeEvent()

	


	
}
