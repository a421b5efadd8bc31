/*
 * Builds one JdbcEvent row from a transactional gateway event. format accepts only
 * PGTransactionEvent, and makeEvent copies values from that event and its attached
 * ServiceInvokeEvent into named columns, each with a JDBC type code. Text values go through the
 * inherited formatValueForColumn with a per-column numeric argument. Payloads, header maps, custom
 * fields and external calls become JSON or text and are stored as UTF-8 BLOBs or CLOBs. Inherited
 * helpers decide whether payloads and headers are included; they receive the destination config
 * and a fault flag. As a side effect, a custom-field map may be created and stored back on the
 * event.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGTransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.utils.Utils;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class JdbcTransactionFormatter extends JdbcBaseFormatter {
	public static final String BEAN_NAME = "JdbcTransactionFormatter";


	/**
	 * Passes the JDBC destination type and the Transactional event type to the base class. Being
	 * protected, the constructor can be called only from this package or from subclasses.
	 */
	protected JdbcTransactionFormatter() {
        super(DestinationConfigType.JDBC, EventType.Transactional);
    }

    /**
     * Logs error 0205.0613 with the expected class name and the received event, then returns null,
     * whenever inEvent is not a PGTransactionEvent, so callers must handle a null result. A null
     * inEvent also takes this branch, because instanceof is false for null.
     */
    public Serializable format(Event inEvent, DestinationConfig inCfg) throws PgMenException {
        JdbcEvent jdbcEvent = null;
        if (inEvent instanceof PGTransactionEvent) {
            jdbcEvent = makeEvent((PGTransactionEvent)inEvent, inCfg);
        } else {
            LOG_RES.logger().error("0205.0613", new Object[] {PGTransactionEvent.class.getName(), inEvent});
        }
        return jdbcEvent;
    }

    private JdbcEvent makeEvent(PGTransactionEvent txnEvent, DestinationConfig inCfg) {
        // sie is dereferenced below without a null check (cached response, package, plan, fault
        // flags, timings), so the transaction event must carry a ServiceInvokeEvent.
        ServiceInvokeEvent sie = txnEvent.getServiceInvokeEvent();
        // tableName comes from the base class, and each addField call below adds one column value
        // to this event.
        JdbcEvent jdbcEvent = new JdbcEvent(EventType.Transactional, tableName);

        jdbcEvent.addField(new JdbcEvent.Field("EVENT_TYPE", formatValueForColumn(EventType.Transactional.name(), 128), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("APPLICATION_NAME", formatValueForColumn(txnEvent.getApplicationName(), 128), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("RESPONSE_CODE", txnEvent.getResponseCode(), Types.NUMERIC));
        jdbcEvent.addField(new JdbcEvent.Field("SESSION_ID", formatValueForColumn(txnEvent.getSessionId(), 128), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("SERVICE_NAME", formatValueForColumn(txnEvent.getApiId(), 256), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("SERVICE_VERSION", formatValueForColumn(txnEvent.getApiVersion(), 256), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("OPERATION_NAME", formatValueForColumn(txnEvent.getOperationName(), 256), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("NATIVE_ENDPOINT", formatValueForColumn(txnEvent.getTargetEPR(), 4000), Types.VARCHAR));		
		// This same empty-string result is stored in both BINDING_NAME and USER_AGENT, so neither
		// column receives data from the event.
		String userAgent = formatValueForColumn("", 256);
		jdbcEvent.addField(new JdbcEvent.Field("BINDING_NAME",userAgent, Types.VARCHAR));
		jdbcEvent.addField(new JdbcEvent.Field("TARGET_NAME", formatValueForColumn(PolicyGateway.getInstance().getTargetName(), 64),Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("CONSUMER_NAME", formatValueForColumn(formatConsumer(txnEvent.getApplicationName()), 128), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("CONSUMER_IP", formatValueForColumn(txnEvent.getApplicationIP(), 32), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("CONSUMER_ID", formatValueForColumn(txnEvent.getApplicationId(), 256), Types.VARCHAR));

        jdbcEvent.addField(new JdbcEvent.Field("STATUS", formatValueForColumn(txnEvent.formattedEventStatus(), 128), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("API_NAME", formatValueForColumn(txnEvent.getApiName(), 256), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("API_VERSION", formatValueForColumn(txnEvent.getApiVersion(), 256), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("API_ID", formatValueForColumn(txnEvent.getApiId(), 256), Types.VARCHAR));

        jdbcEvent.addField(new JdbcEvent.Field("APPLICATION_IP", formatValueForColumn(txnEvent.getApplicationIP(), 64), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("APPLICATION_ID", formatValueForColumn(txnEvent.getApplicationId(), 256), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("USER_AGENT", userAgent, Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("CACHED_RESPONSE", formatValueForColumn(sie.getCachedResponse(), 16), Types.VARCHAR));

        jdbcEvent.addField(new JdbcEvent.Field("HTTP_METHOD", formatValueForColumn(txnEvent.getHttpMethod(), 8), Types.VARCHAR));

        String packageName = sie.getPackageName();
        // A null package name is replaced with an empty string, so this column gets a non-null
        // text value.
        if (packageName==null){			
			jdbcEvent.addField(new JdbcEvent.Field("PACKAGE_NAME", formatValueForColumn("", 256), Types.VARCHAR));
		} else {
			jdbcEvent.addField(new JdbcEvent.Field("PACKAGE_NAME",	formatValueForColumn(packageName, 256), Types.VARCHAR)); 
		}

        jdbcEvent.addField(new JdbcEvent.Field("PACKAGE_NAME", formatValueForColumn(sie.getPackageId(), 256), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("PLAN_NAME", formatValueForColumn(sie.getPlanName(), 256), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("PLAN_ID", formatValueForColumn(sie.getPlanId(), 256), Types.VARCHAR));
        
		String reqPayload = "";
		String reqPayloadHeaders = "";
		String reqQueryPayload = "";
		String respPayload = "";
		String respPayloadHeaders = "";
		String customFields = "";

		//For callback requests without custom fields, record the callback flag in the custom fields.
		if( txnEvent.getCustomFields()==null && sie.isCallbackRequest() ) {
			// This is reached only when the event has no custom-field map and the request is a
			// callback, so the map always ends up as {isCallbackRequest=true}. Because it is set
			// on txnEvent, later readers of the event see this map too.
			Map<String, String> customFieldsMap = new HashMap<String, String>(1);
			txnEvent.setCustomFields(customFieldsMap);
			txnEvent.getCustomFields().put("isCallbackRequest",  String.valueOf(sie.isCallbackRequest()));
		}
		
		// A null or empty map leaves customFields as an empty string, so CUSTOM_FIELD then stores
		// a zero-length byte array rather than JSON.
		if( txnEvent.getCustomFields()!=null && txnEvent.getCustomFields().size()>0 ) {
			customFields = Utils.convertMapToJson(txnEvent.getCustomFields());
		}		
		
		//Handle faults if event config is applied
		boolean isFault = ( sie.isProcessingFault() || sie.isServiceFault() );  
		
      		// isFault is true when either a processing fault or a service fault was flagged. Each
      		// IfIncluded helper receives it along with the destination config and uses both to
      		// decide what content to return. The returned strings and JSON maps are encoded as
      		// UTF-8 bytes for the BLOB columns.
      		reqPayload = getRequestPayloadIfIncluded(txnEvent, inCfg, isFault);
      		jdbcEvent.addField(new JdbcEvent.Field("REQUEST", reqPayload.getBytes(StandardCharsets.UTF_8), Types.BLOB));

      		reqPayloadHeaders = Utils.convertMapToJson(getRequestHeadersIfIncluded(txnEvent, inCfg, isFault));
      		jdbcEvent.addField(new JdbcEvent.Field("REQUEST_HEADERS", reqPayloadHeaders.getBytes(StandardCharsets.UTF_8), Types.BLOB));

      		reqQueryPayload = Utils.convertMapToJson(getQueryParamsIfIncluded(txnEvent, inCfg, isFault));
      		jdbcEvent.addField(new JdbcEvent.Field("QUERY_PARAMS", reqQueryPayload.getBytes(StandardCharsets.UTF_8), Types.BLOB));

      		respPayload = getResponsePayloadIfIncluded(txnEvent, inCfg, isFault);
      		jdbcEvent.addField(new JdbcEvent.Field("RESPONSE", respPayload.getBytes(StandardCharsets.UTF_8), Types.BLOB));

      		respPayloadHeaders = Utils.convertMapToJson(getResponseHeadersIfIncluded(txnEvent, inCfg, isFault));
      		jdbcEvent.addField(new JdbcEvent.Field("RESPONSE_HEADERS", respPayloadHeaders.getBytes(StandardCharsets.UTF_8), Types.BLOB));
		
		long respOut = sie.getResponseOutMillis();
        long respIn = sie.getResponseInMillis();
        long reqOut = sie.getRequestOutMillis();
        long reqIn = sie.getRequestInMillis();
        // Timings are in milliseconds. For example, reqIn=1000, reqOut=1010, respIn=1250 and
        // respOut=1260 give TOTAL_TIME 260 (request in until response out) and PROVIDER_TIME 240
        // (request out until response in).
        jdbcEvent.addField(new JdbcEvent.Field("TOTAL_TIME", (respOut-reqIn), Types.NUMERIC));
        // A negative response-in value yields a provider time of 0 instead of the difference
        // respIn - reqOut.
        long elapsed = (respIn < 0) ? 0 : (respIn - reqOut);
        jdbcEvent.addField(new JdbcEvent.Field("PROVIDER_TIME", elapsed, Types.NUMERIC));        
        // Falls back to the current clock when the event has no timestamp. The same ts feeds
        // INSERTTIMESTAMP, AUDITTIMESTAMP and EVENT_CREATE_TS, so all three hold the same instant.
        long ts = ((txnEvent.getTimestamp() == null) ? System.currentTimeMillis() : txnEvent.getTimestamp().getTimeInMillis());
        jdbcEvent.addField(new JdbcEvent.Field("INSERTTIMESTAMP", new Timestamp(ts), Types.TIMESTAMP));
        jdbcEvent.addField(new JdbcEvent.Field("AUDITTIMESTAMP", new Timestamp(ts), Types.TIMESTAMP));

        // The context id columns get a fixed marker and empty values rather than tracing data from
        // the event.
        jdbcEvent.addField(new JdbcEvent.Field("ROOTCONTEXTID", formatValueForColumn("NA_AS_PUBLISHED_VIA_EDA", 36), Types.CHAR));
        jdbcEvent.addField(new JdbcEvent.Field("PARENTCONTEXTID", formatValueForColumn("", 36), Types.CHAR));
        jdbcEvent.addField(new JdbcEvent.Field("CONTEXTID", formatValueForColumn("", 36), Types.CHAR));
        // Each call generates a fresh random UUID, and its 36-character string form matches the 36
        // passed for this CHAR column.
        jdbcEvent.addField(new JdbcEvent.Field("MSGID", formatValueForColumn(UUID.randomUUID().toString(), 36), Types.CHAR));
        jdbcEvent.addField(new JdbcEvent.Field("SERVERID", formatValueForColumn("", 450), Types.VARCHAR));

        jdbcEvent.addField(new JdbcEvent.Field("EVENT_CREATE_TS", new Timestamp(ts), Types.TIMESTAMP));
        jdbcEvent.addField(new JdbcEvent.Field("EVENT_USERNAME", formatValueForColumn(txnEvent.getEventUsername(), 256), Types.VARCHAR));

        jdbcEvent.addField(new JdbcEvent.Field("EVENT_SOURCE", formatValueForColumn(txnEvent.getEventSource(), 256), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("TOTAL_DATA_SIZE", txnEvent.getTotalDataSize(), Types.NUMERIC));        
        jdbcEvent.addField(new JdbcEvent.Field("PARTNER_ID", formatValueForColumn(sie.getPartnerID(), 256), Types.VARCHAR));
        // SERVICE_KEY and ORG_KEY are added only for an Oracle data source; for any other source
        // the event carries no such fields at all.
        if (Utils.isOracleDataSource()) {
			jdbcEvent.addField(new JdbcEvent.Field("SERVICE_KEY", formatValueForColumn(formatServiceKey(txnEvent.getApiId()), 128), Types.VARCHAR));
			jdbcEvent.addField(new JdbcEvent.Field("ORG_KEY", formatValueForColumn(getOrgKey(txnEvent.getApiId()), 128),Types.VARCHAR));
		}
		jdbcEvent.addField(new JdbcEvent.Field("CORRELATIONID", formatValueForColumn(sie.getCorrelationID(), 256),Types.VARCHAR));

		jdbcEvent.addField(new JdbcEvent.Field("ERROR_ORIGIN", formatValueForColumn(sie.getErrorOrigin(), 256),Types.VARCHAR));
        
        // customFields was settled earlier, before the payload fields were built, and is only
        // written here.
        jdbcEvent.addField(new JdbcEvent.Field("CUSTOM_FIELD", customFields.getBytes(StandardCharsets.UTF_8), Types.BLOB));

        //Separate json payload map generation for native transport headers
        String nthdr = Utils.convertMapToJson(getNativeRequestHeadersIfIncluded(txnEvent, inCfg, isFault));
        jdbcEvent.addField(new JdbcEvent.Field("NATIVE_REQUEST_HEADERS", nthdr.getBytes(StandardCharsets.UTF_8), Types.BLOB));

        //Insert native request payload
        String nativeRequestPayload = getNativeRequestPayloadIfIncluded(txnEvent, inCfg, isFault);
        // Native payloads are stored as String values typed CLOB, unlike the UTF-8 byte arrays
        // used for the BLOB columns.
        jdbcEvent.addField(new JdbcEvent.Field("NATIVE_REQUEST_PAYLOAD", nativeRequestPayload, Types.CLOB));

        String nrshdr = Utils.convertMapToJson(getNativeResponseHeadersIfIncluded(txnEvent, inCfg, isFault));
        jdbcEvent.addField(new JdbcEvent.Field("NATIVE_RESPONSE_HEADERS", nrshdr.getBytes(StandardCharsets.UTF_8), Types.BLOB));

        //Insert native response payload
        String nativeResponsePayload = getNativeResponsePayloadIfIncluded(txnEvent, inCfg, isFault);
        jdbcEvent.addField(new JdbcEvent.Field("NATIVE_RESPONSE_PAYLOAD", nativeResponsePayload, Types.CLOB));
		
		//Insert native method
		String nativeHttpMethod = txnEvent.getNativeHttpMethod();
		// NATIVE_HTTP_METHOD and NATIVE_URL are added exactly as the event returns them, without
		// going through formatValueForColumn.
		jdbcEvent.addField(new JdbcEvent.Field("NATIVE_HTTP_METHOD", nativeHttpMethod, Types.VARCHAR));
        
		//Insert native URL
		String nativeURL = txnEvent.getNativeURL();
		jdbcEvent.addField(new JdbcEvent.Field("NATIVE_URL", nativeURL, Types.CLOB));

		// Insert external calls info as json string.
		String externalCalls = "";
		// The event returns a raw List here. A null or empty list leaves an empty string;
		// otherwise Utils.convertListToJson turns it into JSON before the UTF-8 encoding.
		List externalCallsList = txnEvent.getExternalCalls();
		if (externalCallsList != null && !externalCallsList.isEmpty())
			externalCalls = Utils.convertListToJson(externalCallsList);

		jdbcEvent.addField(new JdbcEvent.Field("EXTERNAL_CALLS", externalCalls.getBytes(StandardCharsets.UTF_8),
				Types.BLOB));

		// Insert source gateway node
		String sourceGatewayNode = txnEvent.getSourceGatewayNode();
		jdbcEvent.addField(new JdbcEvent.Field("SOURCE_GATEWAY_NODE", formatValueForColumn(sourceGatewayNode, 256), Types.VARCHAR));		

        return jdbcEvent;
    }

}
