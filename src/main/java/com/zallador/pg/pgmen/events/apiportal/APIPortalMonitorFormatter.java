/*
 * Turns a MonitorEvent into an APIPortalEvent, a set of named fields sent to the API Portal
 * destination. format checks the event type and passes the event to makeEvent. makeEvent fills
 * each field from the event and from the gateway's target name. Consumer names and consumer ids
 * are each joined into a comma-separated string by their own loop over the event's consumer names.
 * Input of any other event type is logged as an error, and format then returns null.
 */
package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.MonitorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.util.CollectionUtils;

import java.io.Serializable;

import org.apache.axis.utils.StringUtils;

/**
 * Formatter for <code>MonitorEvent</code> for API Portal.
 */
public class APIPortalMonitorFormatter extends APIPortalBaseFormatter {
	public static final String BEAN_NAME = "APIPortalMonitorFormatter";
	private boolean includeCollectionKey = false;

	protected APIPortalMonitorFormatter() {
		super(DestinationConfigType.APIPORTAL, EventType.Monitor);
	}
		
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
		APIPortalEvent apiportalEvent = null;
		if (inEvent instanceof MonitorEvent) {
			apiportalEvent = makeEvent((MonitorEvent) inEvent);
		} else {
			LOG_RES.logger().error("0205.1105", new Object[] {MonitorEvent.class.getName(), inEvent});
		}
		return apiportalEvent;		
	}
	
	/**
	 * Make <code>APIPortalEvent</code> for the specified <code>MonitorEvent</code>.
	 * 
	 * @param monEvent monitor event
	 * @return <code>APIPortalEvent</code> instance
	 */
	private APIPortalEvent makeEvent(MonitorEvent monEvent) {
		APIPortalEvent apiportalEvent = new APIPortalEvent(EventType.Monitor, getTypeName());
		// The eventType field carries the type name that the base class gave this formatter at
		// construction.
		apiportalEvent.addField("eventType", formatValueForField(apiportalEvent.getTypeName()));
		apiportalEvent.addField("targetName", formatValueForField(PolicyGateway.getInstance().getTargetName()));
		// An event without a timestamp gets the current wall-clock milliseconds, so creationDate
		// then reflects when the event was formatted rather than when it occurred.
		long ts = monEvent.getTimestamp() == null ? System.currentTimeMillis() : monEvent.getTimestamp().getTimeInMillis();
		apiportalEvent.addField("creationDate", ts);
		// The service name is formatted first and the UDDI prefix is removed afterwards, so apiId
		// carries the bare key.
		apiportalEvent.addField("apiId", CollectionUtils.removeUddiPrefix(formatValueForField(monEvent.getServiceName())));
		apiportalEvent.addField("apiName", formatValueForField(monEvent.getServiceDisplayName()));
		apiportalEvent.addField("apiVersion", formatValueForField(monEvent.getServiceVersion()));
		apiportalEvent.addField("operationName", formatValueForField(monEvent.getOperationName()));
		// Only this field goes through formatValueForConsumerName instead of formatValueForField,
		// and it is applied to the already joined list.
		apiportalEvent.addField("consumerName", formatValueForConsumerName(formatConsumers(monEvent)));
		apiportalEvent.addField("consumerIp", formatValueForField(monEvent.getConsumerIP()));
		apiportalEvent.addField("sessionId", formatValueForField(monEvent.getSessionId()));
		apiportalEvent.addField("alertSource", formatValueForField(monEvent.getAlertSource()));
		// A null alert type becomes an empty string here, so toString is never called on null.
		String alertStr = monEvent.getAlertType() == null ? "" : monEvent.getAlertType().toString();
		apiportalEvent.addField("alertType", formatValueForField(alertStr));
		apiportalEvent.addField("alertDesc", formatValueForField(monEvent.getDescription()));
		apiportalEvent.addField("monitorAttr", formatValueForField(monEvent.getMonitoredAttribute()));
		// Names and ids are joined by separate loops that each skip empty results, so entries may
		// not line up. For example, names [a, b] where a has no id give consumerName "A,B" but
		// consumerId "idB".
		apiportalEvent.addField("consumerId", formatValueForField(formatConsumerIds(monEvent)));
		return apiportalEvent;
	}
	
	/**
	 * Joins the non-empty formatted consumer names of the event with commas.
	 */
	private String formatConsumers(MonitorEvent monEvent) {
		// idx counts only the entries actually appended, so a comma appears only between non-empty
		// values. For example, formatted values ["x", "", "y"] give "x,y". A null list gives "".
		StringBuilder builder = new StringBuilder();
		if (monEvent.getConsumerNames() != null) {
			int idx = 0;
			String formatted = null;
			for (String consumer : monEvent.getConsumerNames()) {
				formatted = formatConsumer(consumer);
				if (! StringUtils.isEmpty(formatted)) {
					if (idx > 0) {
						builder.append(",");
					}
					builder.append(formatted);
					idx++;
				}
			}
		}
		return builder.toString();
	}
	
	/**
	 * Works like formatConsumers, but uses getConsumerId for each name instead of formatConsumer.
	 */
	private String formatConsumerIds(MonitorEvent monEvent) {
		StringBuilder builder = new StringBuilder();
		if (monEvent.getConsumerNames() != null) {
			int idx = 0;
			String formatted = null;
			for (String consumer : monEvent.getConsumerNames()) {
				formatted = getConsumerId(consumer);
				if (! StringUtils.isEmpty(formatted)) {
					if (idx > 0) {
						builder.append(",");
					}
					builder.append(formatted);
					idx++;
				}
			}
		}
		return builder.toString();
	}
	
	public boolean isIncludeCollectionKey() {
		return includeCollectionKey;
	}

	public void setIncludeCollectionKey(boolean includeCollectionKey) {
		this.includeCollectionKey = includeCollectionKey;
	}
}
