/*
 * Turns a monitor event into an APIPortalEvent for the API Portal destination. format accepts only
 * a PGMonitorEvent and logs and returns null for anything else. makeEvent copies the API,
 * operation, consumer, session and alert details into named fields. A monitor event can carry
 * several application names, and formatApplications and formatApplicationIds each turn that list
 * into one comma-separated string, which feeds consumerName and consumerId.
 */
package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGMonitorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.utils.CollectionUtils;

import java.io.Serializable;

/**
 * Formats monitor events for API Portal publishing.
 */
public class APIPortalMonitorFormatter extends APIPortalBaseFormatter {

	// spring bean name
	public static final String BEAN_NAME = "APIPortalMonitorFormatter";
	
	private boolean includeCollectionKey;

	protected APIPortalMonitorFormatter() {
		super(DestinationConfigType.APIPORTAL, EventType.Monitor);
		this.includeCollectionKey = false;
	}

	public Serializable format(Event inEvent, DestinationConfig inCfg)
			throws Exception {
		APIPortalEvent apiportalEvent = null;

		if (inEvent instanceof PGMonitorEvent) {
			apiportalEvent = makeEvent((PGMonitorEvent) inEvent);
		} else {
			LOG_RES.logger().error(
					"0205.1105",
					new Object[] { PGMonitorEvent.class.getName(), inEvent });
		}
		// Null when the input was not a PGMonitorEvent, so callers must cope with a null result.
		return apiportalEvent;
	}

	/*
	 * Creates an APIPortalEvent object from the specified monitor event. 
	 */
	private APIPortalEvent makeEvent(PGMonitorEvent monEvent) {
		APIPortalEvent apiportalEvent = new APIPortalEvent(EventType.Monitor,
				getTypeName());

		apiportalEvent.addField("eventType",
				formatValueForField(apiportalEvent.getTypeName()));
		apiportalEvent.addField("targetName", 
				formatValueForField(PolicyGateway.getInstance().getTargetName()));

		// A missing event timestamp falls back to the time of formatting, so creationDate is
		// always filled.
		long ts = (monEvent.getTimestamp() == null) ? System
				.currentTimeMillis() : monEvent.getTimestamp()
				.getTimeInMillis();

		apiportalEvent.addField("creationDate", ts);
		// The id is formatted first, and only the formatted value is then passed through
		// removeUddiPrefix.
		apiportalEvent.addField("apiId", CollectionUtils.removeUddiPrefix(
				formatValueForField(monEvent.getApiId())));
		apiportalEvent.addField("apiName", formatValueForField(monEvent.getApiName()));
		apiportalEvent.addField("apiVersion", formatValueForField(monEvent.getApiVersion()));
		apiportalEvent
				.addField("operationName", formatValueForField(monEvent.getOperationName()));

		// consumerName goes through formatValueForApplicationName rather than formatValueForField,
		// and it is applied to the whole joined list of names.
		apiportalEvent.addField("consumerName",
				formatValueForApplicationName(formatApplications(monEvent)));
		apiportalEvent
				.addField("consumerIp", formatValueForField(monEvent.getApplicationIP()));

		apiportalEvent.addField("sessionId", formatValueForField(monEvent.getSessionId()));
		apiportalEvent.addField("alertSource", formatValueForField(monEvent.getAlertSource()));

		// A null alert type becomes an empty string before formatting, so toString is only called
		// on a non-null value.
		String alertStr = (monEvent.getAlertType() == null) ? "" : monEvent
				.getAlertType().toString();
		apiportalEvent.addField("alertType", formatValueForField(alertStr));

		apiportalEvent.addField("alertDesc", formatValueForField(monEvent.getDescription()));
		apiportalEvent.addField("monitorAttr", 
				formatValueForField(monEvent.getMonitoredAttribute()));
		// consumerId is derived from the application names list by calling getApplicationId on
		// each name, not from a separate id field on the event.
		apiportalEvent.addField("consumerId", formatValueForField(formatApplicationIds(monEvent)));
		
		return apiportalEvent;
	}
	
    /*
     * Formats the application names in the monitor event as a comma separated list.  
     */
    private String formatApplications(PGMonitorEvent monEvent) {
    	// idx counts the names actually appended, not loop positions, so a comma only goes between
    	// kept names: if formatApplication gives "A", null and "B", the result is "A,B" with no
    	// stray comma.
    	StringBuilder builder = new StringBuilder();
    	int idx = 0;
    	String formatted = null;
		// A null name list skips the loop and yields an empty string.
		if (monEvent.getApplicationNames() != null) {
			for (String applicationName : monEvent.getApplicationNames()) {
				formatted = formatApplication(applicationName);
				if (!CollectionUtils.eitherNullOrEmpty(formatted)) {
					if (idx > 0) {
						builder.append(",");
					}
					builder.append(formatted);
					++idx;
				}
			}
		}
		return builder.toString();
    }
    
    /*
    * Extracts the application ids from the application names in the monitor event as a comma separated list.  
    */
    private String formatApplicationIds(PGMonitorEvent monEvent) {
    	// Uses the same joining rule as formatApplications, but maps each name through
    	// getApplicationId, and any entry that gives a null or empty id is dropped.
    	StringBuilder builder = new StringBuilder();
    	int idx = 0;
    	String formatted = null;
		if (monEvent.getApplicationNames() != null) {
			for (String applicationName : monEvent.getApplicationNames()) {
				formatted = getApplicationId(applicationName);
				if (!CollectionUtils.eitherNullOrEmpty(formatted)) {
					if (idx > 0) {
						builder.append(",");
					}
					builder.append(formatted);
					++idx;
				}
			}
		}
		return builder.toString();
    }

	/**
	 * Indicates if the collection key should be included.
	 */
	public boolean isIncludeCollectionKey() {
		return includeCollectionKey;
	}

	/**
	 * Sets whether or not to include the collection key.
	 */
	public void setIncludeCollectionKey(boolean includeCollectionKey) {
		this.includeCollectionKey = includeCollectionKey;
	}

}
