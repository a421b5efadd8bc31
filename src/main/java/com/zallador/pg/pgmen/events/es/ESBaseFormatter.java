package com.zallador.pg.pgmen.events.es;

import com.zallador.pg.PolicyGateway;
import com.zallador.apigateway.api.model.microgateway.GatewayDetails;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.PGErrorEvent;
import com.zallador.pg.pgmen.events.PGMonitorEvent;
import com.zallador.pg.pgmen.events.PGPolicyViolationEvent;
import com.zallador.pg.pgmen.events.PGTransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import java.util.Map;
import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.pgmen.events.BaseEventFormatter;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.util.ConfigUtil;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TreeSet;

import org.apache.axis.utils.StringUtils;

/**
 * Base ElasticSearch event formatter.  All specific formatter types should
 * subclass this.
 * 
 */
public abstract class ESBaseFormatter extends BaseEventFormatter {

    /**
     * Used by the subclasses both as the "eventType" field and as the type segment of the ES URL.
     * It stays null until setTypeName is called, and an event takes its value when the event is
     * built.
     */
    protected String typeName = null;

    
    /**
     * Constructor
     * @param inDestType
     * @param inEventType
     */
    protected ESBaseFormatter(DestinationConfigType inDestType,
            EventType inEventType) {
        super(inDestType, inEventType);
    }

    /**
     * Gets the type name
     * @return
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * Sets the type name
     * @param typeName
     */
    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
    
    

    /**
     * The format used in the field is just the value.  However, if it is null or empty 
     * then the value changed to an empty string.
     * @param value - the value to be formatted for a field
     * @return - the value formatted for a field.
     */
    protected String formatValueForField(String value) {
        // Both null and "" become "", so a field is never null in the posted JSON.
        String formatted = value;
        if (StringUtils.isEmpty(value)) formatted = "";

        return formatted;
    }

    /**
     * The format used in the field is just the value.  However, if it is null or empty 
     * then the value changed to 'unknown'.
     * @param value - the value to be formatted for a field
     * @return - the value formatted for a field.
     */
    protected String formatValueForConsumerName(String value) {
        String formatted = value;
        // Same as formatValueForField, but null and "" become "unknown" instead of "".
        if (StringUtils.isEmpty(value)) formatted = "unknown";
        
        return formatted;
    }

    /**
     * Format a consumer name.  If there is no name available, then return 
     * 'unknown'.  Consumer names should already be unique.
     * @param consumer - the name of the consumer.  
     * @return
     */
    protected String formatConsumer(String consumer) {
        String retConsumer = consumer;
        if (consumer != null) {
            if (consumer.isEmpty()) {
                retConsumer = "unknown";
            } else {
                retConsumer = consumer.trim();
            }
        }
        return retConsumer;
    }
    
    /**
     * Formats the client details for a consumer.  Only the 'consumer' details are included 
     * here.  
     * @param items - the set of client detail items.
     * @return The formatted client details string.  The empty string is returned if there 
     * are no client details, i.e. never null.
     */
    protected String formatClientDetailsForConsumer(Set<ClientDetails> items) {
        StringBuilder formatted = new StringBuilder();
        
        ClientDetails details = null;
        
        // The client details are ordered.  This greatly simplifies the end results when
        // the data is reported on, i.e. it can be filtered easier.
        Set<String> orderedItems = null;
        
        if (null != items) {
            int sz = items.size();
            
            String name = null;
            
            // Generate a sorted set.  Note that we don't need the duplicate entries.
            orderedItems = new TreeSet<String>();
            for (Iterator<ClientDetails> it = items.iterator(); it.hasNext();) {
                details = it.next();
                if (!StringUtils.isEmpty(details.getName())) {
                    orderedItems.add(details.getName());
                }
            }
            
            // Generate one output string in the result
            int idx = orderedItems.size();
            for (Iterator<String> itName = orderedItems.iterator(); itName.hasNext();) {
                name = itName.next();
                idx--;
                formatted.append(name);
                // idx counts down the names still to write, so a comma goes only between names and
                // never after the last one.
                if (sz > 1 && idx > 0) {
                    formatted.append(","); // Seperator
                }
            }
        }
        
        return formatted.toString();
    }
    
    
    /**
     * Formats the client details for a provider.  Only the 'provider' details are included 
     * here.  
     * @param items - the set of client detail items.
     * @return The formatted client details string.  The empty string is returned if there 
     * are no client details, i.e. never null.
     */
    protected String formatClientDetailsForProvider(Set<ClientDetails> items) {
        StringBuilder formatted = new StringBuilder();
        
        ClientDetails details = null;

        if (null != items) {
            int sz = items.size();
            
            String name = null;
            
            // Generate a sorted set.  Note that we don't need the duplicate entries.
            TreeSet<String> orderedItems = new TreeSet<String>();
            for (Iterator<ClientDetails> it = items.iterator(); it.hasNext();) {
                details = it.next();
                if (!StringUtils.isEmpty(details.getProvider())) {
                    orderedItems.add(details.getProvider());
                }
            }
            
            // Generate one output string in the result
            int idx = orderedItems.size();
            for (Iterator<String> itName = orderedItems.iterator(); itName.hasNext();) {
                name = itName.next();
                idx--;
                formatted.append(name);
                if (sz > 1 && idx > 0) {
                    formatted.append(","); // Seperator
                }
            }
        }
        
        return formatted.toString();
    }
    
    /**
     * Obtains the collectionKey from a list of client details.  It is assumed all collection
     * keys are the same, but the method is tolerant of null and does not assume there is 
     * any at all.
     * @param items
     * @return
     */
    protected String getCollectionKey(Set<ClientDetails> items) {
        String collectionKey = null;
        ClientDetails details = null;
        
        if (null != items) {
            // Iterate to find it or not
            for (Iterator<ClientDetails> it = items.iterator(); it.hasNext();) {
                details = it.next();
                collectionKey = details.getCollectionKey();
                if (null != collectionKey) break;
            }
        }
        return collectionKey;
    }

    /**
     * Obtains the tenantID from a list of client details.  It is assumed all tenant
     * IDs are the same, but the method is tolerant of null and does not assume there is 
     * any at all.  If none is found, the tenant ID of the PG is returned.
     * @param items
     * @return
     */
    protected int getClientDetailsForTenantID(Set<ClientDetails> items) {
        int tenantID = 0;
        ClientDetails details = null;
        
        if (null != items) {
            // Iterate to find it or not
            for (Iterator<ClientDetails> it = items.iterator(); it.hasNext();) {
                details = it.next();
                tenantID = details.getTenantID();
                if (tenantID > 0) break;
            }
        }
        return tenantID > 0 ? tenantID : PolicyGateway.getInstance().getTenantId();
    }

    /**
     * A convenience function.  The tenant ID is returned in the client details or default
     * to that of the parent PG, if the client details do not have the tenant ID.  It is a 
     * static method, so we can reduce the use of global variables and it gives more control
     * over the environment.
     * @param clientDetails - the client details to be used.  This may be null, though
     * that is bad practice. 
     * @return tenant id
     */
    static int getTenantID(ClientDetails clientDetails) {
        int tenantID = 0;
        if (null != clientDetails) {
            tenantID = clientDetails.getTenantID();
        }
        
        // A null detail or a non-positive ID falls back to the gateway's tenant ID.
        return tenantID > 0 ? tenantID : PolicyGateway.getInstance().getTenantId();
    }
    
    
    /**
     * Formats a long as time data.  
     * @param ts - the timestamp to be formatted
     * @return A formatted timestamp
     */
    public String getTimeStampAsString(long ts) {
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
        sdf.applyPattern("dd MMM yyyy HH:mm:ss z");
        return sdf.format(ts);
    }
    
    
    /**
     * Gets the Consumer ID.  The 'key' field of the consumer should already be unique.
     * @param consumerName - the name of the consumer.
     * @return - As there may not be an entry, then the default is the empty string.
     * The empty string should be an invalid value, but it gets attention, as the consumer
     * might not yet exist.
     */
    public String getConsumerId(String consumerName) {
        ConsumerManager cMgr = (ConsumerManager) ConfigUtil.getInstance().getBean("consumerManager");
        Consumer con = cMgr.getConsumer(consumerName);
        
        // There may not be an entry in the consumers DB.
        if (null != con)
            return con.getKey();
        else
            return "";
    }
    
    

	/**
	 * Make an error event - a mapping of fields in the PGErrorEvent
	 * 
	 * @param errEvent
	 *            - the PGErrorEvent that's to be mapped
	 * @param esEvent
	 *            - the ES event instance we're mapping the properties to
	 */
	protected ESEvent makeErrorEvent(PGErrorEvent errEvent, ESEvent esEvent) {
		long ts;

		// The type comes from the ESEvent passed in, not from errEvent, so the caller must build
		// the ESEvent with the matching EventType.
		esEvent.addField("eventType", formatValueForField(esEvent.getEventType().toString()));
		// A missing timestamp falls back to the time of formatting, not the time of the event.
		ts = errEvent.getTimestamp() == null ? System.currentTimeMillis() : errEvent.getTimestamp().getTimeInMillis();

		esEvent.addField("creationDate", ts);
		esEvent.addField("apiId", formatValueForField(errEvent.getApiId()));
		esEvent.addField("apiName", formatValueForField(errEvent.getApiName()));
		esEvent.addField("apiVersion", formatValueForField(errEvent.getApiVersion()));
		esEvent.addField("operationName", formatValueForField(errEvent.getOperationName()));
		esEvent.addField("applicationName",
				formatValueForField(formatConsumer(errEvent.getApplicationName())));
		esEvent.addField("applicationIp", formatValueForField(errEvent.getApplicationIP()));
		esEvent.addField("errorDesc", formatValueForField(errEvent.getDescription()));
		esEvent.addField("httpMethod", formatValueForField(errEvent.getHttpMethod()));
		esEvent.addField("responseCode", formatValueForField(errEvent.getResponseCode()));
		esEvent.addField("applicationId", formatValueForField(errEvent.getApplicationId()));
		esEvent.addField("eventSource", formatValueForField(errEvent.getEventSource()));
		// With no GatewayDetails instance these two fields are written as null. The policy
		// violation mapping writes "" instead.
		esEvent.addField("sourceGateway",
				GatewayDetails.getInstance() != null ? GatewayDetails.getInstance().getSourceGateway() : null);
		esEvent.addField("sourceGatewayDetails",
				GatewayDetails.getInstance() != null ? GatewayDetails.getInstance().getSourceGatewayDetails() : null);
		esEvent.addField("correlationID", formatValueForField(errEvent.getCorrelationID()));

		return esEvent;
	}


	/**
	 * Make a transaction event (success / failure) - a mapping of fields in the PGTransactionEvent
	 * 
	 * @param txnEvent
	 *            - the PGTransactionEvent that's to be mapped
	 * @param inCfg
	 *            - the destination configuration
	 * @param esEvent
	 *            - the ES Event instance we're populating w/ data from the PGTransactionEvent
	 */
	protected ESEvent makeTransactionEvent(PGTransactionEvent txnEvent, DestinationConfig inCfg, ESEvent esEvent) {
		long req_in, req_out, resp_in, resp_out, ts;

		// get the service invoke event from the tranaction event instance
		ServiceInvokeEvent sie = txnEvent.getServiceInvokeEvent();

		esEvent.addField("eventType", formatValueForField(esEvent.getEventType().toString()));
		esEvent.addField("apiId", formatValueForField(txnEvent.getApiId()));
		esEvent.addField("apiName", formatValueForField(txnEvent.getApiName()));
		esEvent.addField("apiVersion", formatValueForField(txnEvent.getApiVersion()));
		esEvent.addField("operationName", formatValueForField(txnEvent.getOperationName()));
		esEvent.addField("applicationName",
				formatValueForField(formatConsumer(txnEvent.getApplicationName())));
		esEvent.addField("applicationIp", formatValueForField(txnEvent.getApplicationIP()));
		esEvent.addField("status", formatValueForField(txnEvent.formattedEventStatus()));
		esEvent.addField("applicationId", formatValueForField(txnEvent.getApplicationId()));

		// The values from here on skip formatValueForField, so nulls are passed to addField as
		// they are.
		esEvent.addField("responseCode", sie.getResponseCode());
		esEvent.addField("httpMethod", txnEvent.getHttpMethod());

		esEvent.addField("cachedResponse", sie.getCachedResponse());

		esEvent.addField("packageName", sie.getPackageName());
		esEvent.addField("packageId", sie.getPackageId());
		esEvent.addField("planName", sie.getPlanName());
		esEvent.addField("planId", sie.getPlanId());
		esEvent.addField("messageType", txnEvent.getMessageType());
		esEvent.addField("origin", txnEvent.getOrigin());
		esEvent.addField("correlationID", sie.getCorrelationID());

		esEvent.addField("customFields", txnEvent.getCustomFields());

		esEvent.addField("errorOrigin", sie.getErrorOrigin());
		esEvent.addField("isCallbackRequest", sie.isCallbackRequest());

		// Worked out once and passed to every include helper so that all of them judge the same
		// fault state.
		boolean isFault = sie.isProcessingFault() || sie.isServiceFault();
		esEvent.addField("reqPayload", getRequestPayloadIfIncluded(txnEvent, inCfg, isFault));
		esEvent.addField("requestHeaders", getRequestHeadersIfIncluded(txnEvent, inCfg, isFault));
		esEvent.addField("queryParameters", getQueryParamsIfIncluded(txnEvent, inCfg, isFault));
		esEvent.addField("resPayload", getResponsePayloadIfIncluded(txnEvent, inCfg, isFault));
		esEvent.addField("responseHeaders", getResponseHeadersIfIncluded(txnEvent, inCfg, isFault));

		// Client message body
		if (shouldIncludeClientMessageBody(inCfg, isFault, txnEvent.getOrigin())) {
			esEvent.addField("messagePayload", txnEvent.getMessagePayload());
		}

		// Server message body
		if (shouldIncludeServerMessageBody(inCfg, isFault, txnEvent.getOrigin())) {
			esEvent.addField("messagePayload", txnEvent.getMessagePayload());
		}

		esEvent.addField("totalDataSize", txnEvent.getTotalDataSize());

		// get response out time (ms)
		resp_out = sie.getResponseOutMillis();

		resp_in = sie.getResponseInMillis();
		req_out = sie.getRequestOutMillis();
		req_in = sie.getRequestInMillis();

		// Total time is based on overall request-response time
		esEvent.addField("totalTime", resp_out - req_in);

		// Provider time is based on the providers request-response time, so if resp_in is unspecified, mark it as
		// 0 (as to not post erroneous data)
		esEvent.addField("providerTime", (resp_in < 0) ? 0 : resp_in - req_out);

		ts = txnEvent.getTimestamp() == null ? System.currentTimeMillis() : txnEvent.getTimestamp().getTimeInMillis();
		esEvent.addField("creationDate", ts);

		esEvent.addField("sourceGateway",
				GatewayDetails.getInstance() != null ? GatewayDetails.getInstance().getSourceGateway() : null);

		esEvent.addField("sourceGatewayDetails",
				GatewayDetails.getInstance() != null ? GatewayDetails.getInstance().getSourceGatewayDetails() : null);

		esEvent.addField("nativeRequestHeaders",
				getNativeRequestHeadersIfIncluded(txnEvent, inCfg, isFault));
		esEvent.addField("nativeRequestPayload",
				getNativeRequestPayloadIfIncluded(txnEvent, inCfg, isFault));
		esEvent.addField("nativeResponseHeaders",
				getNativeResponseHeadersIfIncluded(txnEvent, inCfg, isFault));
		esEvent.addField("nativeResponsePayload",
				getNativeResponsePayloadIfIncluded(txnEvent, inCfg, isFault));
		esEvent.addField("nativeHttpMethod", txnEvent.getNativeHttpMethod());
		esEvent.addField("nativeURL", txnEvent.getNativeURL());

		esEvent.addField("externalCalls", txnEvent.getExternalCalls());
		esEvent.addField("sourceGatewayNode", txnEvent.getSourceGatewayNode());

		// set the ServerID for ES events - this is the host header value
		// if there is no host header value, set serverID to empty string ("")
		if (DestinationConfigType.ELASTICSEARCH.equals(getDestinationConfigType())) {
			Map<String, String> requestHeaders = txnEvent.getRequestHeaders();
			if (requestHeaders != null && !requestHeaders.isEmpty()) {
				String host = requestHeaders.get("Host");
				esEvent.addField("serverID", (host != null) ? host : "");
			} else {
				esEvent.addField("serverID", "");
			}
		}
		return esEvent;
	}

	/**
	 * Make a monitor event - a mapping of fields in the PGMonitorEvent
	 * 
	 * @param monEvent
	 *            - the PGMonitorEvent w/ the data to be mapped into the ES Event
	 * @param esEvent
	 *            - the ES event instance that'll be populated w/ data
	 */
	protected ESEvent makeMonitorEvent(PGMonitorEvent monEvent, ESEvent esEvent) {
		long ts;
		esEvent.addField("eventType", formatValueForField(esEvent.getEventType().toString()));

		// A missing timestamp falls back to the current time.
		ts = monEvent.getTimestamp() == null ? System.currentTimeMillis() : monEvent.getTimestamp().getTimeInMillis();
		esEvent.addField("creationDate", ts);
		esEvent.addField("apiId", formatValueForField(monEvent.getApiId()));
		esEvent.addField("apiName", formatValueForField(monEvent.getApiName()));
		esEvent.addField("apiVersion", formatValueForField(monEvent.getApiVersion()));
		esEvent.addField("operationName", formatValueForField(monEvent.getOperationName()));
		esEvent.addField("applicationName",
				formatValueForConsumerName(formatConsumers(monEvent)));
		esEvent.addField("applicationIp", formatValueForField(monEvent.getApplicationIP()));
		esEvent.addField("alertSource", formatValueForField(monEvent.getAlertSource()));
		// alertType is null-guarded here because toString is called on it directly.
		String alertStr = monEvent.getAlertType() == null ? "" : monEvent.getAlertType().toString();
		esEvent.addField("alertType", formatValueForField(alertStr));
		esEvent.addField("alertDesc", formatValueForField(monEvent.getDescription()));
		esEvent.addField("monitorAttr", formatValueForField(monEvent.getMonitoredAttribute()));
		esEvent.addField("applicationId",formatValueForField(monEvent.getApplicationId()));
		esEvent.addField("eventSource",	formatValueForField(monEvent.getEventSource()));
		esEvent.addField("httpMethod", formatValueForField(monEvent.getHttpMethod()));
		esEvent.addField("responseCode", formatValueForField(monEvent.getResponseCode()));

		esEvent.addField("sourceGateway",
				GatewayDetails.getInstance() != null ? GatewayDetails.getInstance().getSourceGateway() : null);
		esEvent.addField("sourceGatewayDetails",
				GatewayDetails.getInstance() != null ? GatewayDetails.getInstance().getSourceGatewayDetails() : null);
		return esEvent;
	}

	/**
	 * Make a PV event - a mapping of fields in the PGPolicyViolationEvent
	 * 
	 * @param pvEvent
	 *            - the PGPolicyViolationEvent w/ the event data to map into the ES Event instance
	 * @param esEvent
	 *            - the ES Event instance to populate w/ data from the PGPolicyViolationEvent
	 */
	protected ESEvent makePVEvent(PGPolicyViolationEvent pvEvent, ESEvent esEvent) {
		long ts;
		esEvent.addField("eventType", formatValueForField(esEvent.getEventType().toString()));
		ts = pvEvent.getTimestamp() == null ? System.currentTimeMillis() : pvEvent.getTimestamp().getTimeInMillis();
		esEvent.addField("creationDate", ts);
		esEvent.addField("apiId", formatValueForField(pvEvent.getApiId()));
		esEvent.addField("apiName", formatValueForField(pvEvent.getApiName()));
		esEvent.addField("apiVersion", formatValueForField(pvEvent.getApiVersion()));
		esEvent.addField("operationName", formatValueForField(pvEvent.getOperationName()));
		esEvent.addField("applicationName",
				formatValueForField(formatConsumer(pvEvent.getApplicationName())));
		esEvent.addField("applicationIp", formatValueForField(pvEvent.getApplicationIP()));
		esEvent.addField("alertSource", formatValueForField(pvEvent.getAlertSource()));
		String alertStr = pvEvent.getAlertType() == null ? "" : pvEvent.getAlertType().toString();
		esEvent.addField("alertType", formatValueForField(alertStr));
		esEvent.addField("alertDesc", formatValueForField(pvEvent.getDescription()));
		esEvent.addField("applicationId", formatValueForField(pvEvent.getApplicationId()));
		esEvent.addField("eventSource", formatValueForField(pvEvent.getEventSource()));
		esEvent.addField("httpMethod", formatValueForField(pvEvent.getHttpMethod()));
		esEvent.addField("responseCode", formatValueForField(pvEvent.getResponseCode()));

		// Here a missing GatewayDetails instance gives "" rather than the null used by the other
		// mappings.
		esEvent.addField("sourceGateway",
				GatewayDetails.getInstance() != null ? GatewayDetails.getInstance().getSourceGateway() : "");
		esEvent.addField("sourceGatewayDetails",
				GatewayDetails.getInstance() != null ? GatewayDetails.getInstance().getSourceGatewayDetails() : "");
		return esEvent;
	}

	/**
	 * Method to run through the list of application names, if any, from the PGMonitorEvent and format as a string of
	 * comma separate values
	 * 
	 * @param monEvent
	 *            - the PGMonitorEvent holding the application names
	 */
	private String formatConsumers(PGMonitorEvent monEvent) {
		// Example: [" a ", "", null, "b"] gives "a,unknown,b". The null is dropped, the empty name
		// becomes "unknown", and a whitespace-only name would trim to "" and be skipped.
		StringBuilder builder = new StringBuilder();

		if (monEvent.getApplicationNames() != null) {
			int idx = 0;
			String formatted = null;
			for (String consumer : monEvent.getApplicationNames()) {
				formatted = formatConsumer(consumer);
				if (!StringUtils.isEmpty(formatted)) {
					// idx counts only the names actually appended, so a comma goes only between
					// kept names.
					if (idx > 0)
						builder.append(",");
					builder.append(formatted);
					idx++;
				}
			}
		}

		return builder.toString();
	}
}
