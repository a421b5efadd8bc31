/*
 * Turns a transaction event and its ServiceInvokeEvent timings into a mediator event for an EDA
 * destination. format adds each field to the detail list and the column map. It includes the
 * request and response payloads only when the destination config's payload setting fits the call's
 * fault state, and derives total and provider times from four invocation timestamps. Everything
 * then goes to createMessage, and getSqlClause supplies the cached INSERT whose placeholders match
 * the column keys.
 */
package com.zallador.pg.pgmen.events.eda;

import com.zallador.eda.nerv.NervException;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.TransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.PayloadType;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EDATransactionFormatter extends BaseEDAEventFormatter {
	
	public static final String BEAN_NAME = "EDATransactionFormatter";
	
	protected EDATransactionFormatter() {
		super(DestinationConfigType.EDA, EventType.Transactional);
	}

	/**
	 * Returns null after logging when the event is not a TransactionEvent or when a NervException
	 * is raised. The event's ServiceInvokeEvent and inCfg are both dereferenced, so neither may be
	 * null.
	 */
	public Serializable format(DCEvent inEvent,
			DestinationConfig inCfg) throws PgMenException {
		// try to narrow it down to a TransactionEvent
		try {
			if (inEvent instanceof TransactionEvent) {
				TransactionEvent txnEvent = (TransactionEvent)inEvent;
				ServiceInvokeEvent sie = txnEvent.getServiceInvokeEvent();
				
				MediatorEvent mediatorEvent = jaxbFactory.createMediatorEvent();
				 List<EventDetails> eventDetails = mediatorEvent.getEventDetails();
				 Map<String,Object> columns = new HashMap<String,Object>();
				//build up each string within this Map
				addDetails(eventDetails, columns,"EVENT_TYPE", getEventType().toString());
				addDetails(eventDetails, columns,"SESSION_ID", txnEvent.getSessionId());
				addDetails(eventDetails, columns,"SERVICE_NAME", txnEvent.getServiceName());
				addDetails(eventDetails, columns,"SERVICE_VERSION", txnEvent.getServiceVersion());
				addDetails(eventDetails, columns,"OPERATION_NAME", txnEvent.getOperationName());
				addDetails(eventDetails, columns,"NATIVE_ENDPOINT", txnEvent.getTargetEPR());
				addDetails(eventDetails, columns,"BINDING_NAME", "");
				addDetails(eventDetails, columns,"TARGET_NAME", PolicyGateway.getInstance().getTargetName());
				addDetails(eventDetails, columns,"CONSUMER_NAME", txnEvent.getConsumerName());
				// PARTNER_ID and STATUS are passed through cropStringField with a limit of 128.
				addDetails(eventDetails, columns,"PARTNER_ID", cropStringField(sie.getPartnerID(), 128));
				addDetails(eventDetails, columns,"CONSUMER_IP", txnEvent.getConsumerIP());
				addDetails(eventDetails, columns,"CONSUMER_ID", txnEvent.getConsumerId());
				addDetails(eventDetails, columns,"STATUS", cropStringField(txnEvent.formattedEventStatus(),128));
				
				// response
				String payload = "";
				// A fault is either a processing fault or a service fault, and it drives both
				// payload checks below.
				boolean isFault = sie.isProcessingFault() || sie.isServiceFault();
				// ALWAYS includes the payload, ONERROR includes it only for faults and ONSUCCESS
				// only for non-faults; any other case leaves it empty. For example, ONERROR on a
				// successful call sends "". A null payload also becomes "".
				if (inCfg.getIncludeResponse() == PayloadType.ALWAYS ||
					(inCfg.getIncludeResponse() == PayloadType.ONERROR && isFault) || 
					(inCfg.getIncludeResponse() == PayloadType.ONSUCCESS && !isFault)) {
						payload = txnEvent.getResponsePayload();
					if (payload == null) {
						 payload = "";
					}
				}
				addDetails(eventDetails, columns,"RESPONSE", payload);
				// The column map holds the payload as bytes in the platform default charset,
				// replacing any entry stored under this key.
				columns.put("RESPONSE", payload.getBytes());
				
				// request
				payload = "";
				if (inCfg.getIncludeRequest() == PayloadType.ALWAYS ||
							(inCfg.getIncludeRequest() == PayloadType.ONERROR && isFault) || 
							(inCfg.getIncludeRequest() == PayloadType.ONSUCCESS && !isFault)) {
					payload = txnEvent.getRequestPayload();
					if (payload == null) {
						 payload = "";
					}
				}
				addDetails(eventDetails, columns,"REQUEST", payload);
				columns.put("REQUEST", payload.getBytes());
				
				// total time
				long respOut = sie.getResponseOutMillis();
				long respIn = sie.getResponseInMillis();
				long reqOut = sie.getRequestOutMillis();
				long reqIn = sie.getRequestInMillis();
				// Total time is response-out minus request-in millis, e.g. 1000 and 1250 give 250.
				addDetails(eventDetails, columns,"TOTAL_TIME", String.valueOf(respOut - reqIn));
				columns.put("TOTAL_TIME", respOut - reqIn);
				
				// provider time
				long elapsed = (respIn < 0 ? 0 : respIn - reqOut);
				addDetails(eventDetails, columns,"PROVIDER_TIME", String.valueOf(elapsed));
				columns.put("PROVIDER_TIME", elapsed);			

				// other date-times
				long ts = (txnEvent.getTimestamp()==null?System.currentTimeMillis():txnEvent.getTimestamp().getTimeInMillis());	
				addDetails(eventDetails, columns,"INSERTTIMESTAMP", String.valueOf(ts));
				columns.put("INSERTTIMESTAMP",new Timestamp(ts));
				addDetails(eventDetails, columns,"AUDITTIMESTAMP", String.valueOf(ts));
				columns.put("AUDITTIMESTAMP",new Timestamp(ts));
				
				// others
				addDetails(eventDetails, columns,"ROOTCONTEXTID", "NA_AS_PUBLISHED_VIA_EDA");
				addDetails(eventDetails, columns,"PARENTCONTEXTID", ""); 
				addDetails(eventDetails, columns,"CONTEXTID", "");			
				// A fresh random UUID is made on each call, so formatting the same event twice
				// gives two different MSGIDs.
				addDetails(eventDetails, columns,"MSGID", UUID.randomUUID().toString());
				addDetails(eventDetails, columns,"SERVERID", ""); 

				// attach also the Event_Create_Ts
				addDetails(eventDetails, columns,"EVENT_CREATE_TS", String.valueOf(ts));
				columns.put("EVENT_CREATE_TS",new Timestamp(ts));
				addDetails(eventDetails, columns,"EVENT_USERNAME", txnEvent.getEventUsername());
				addDetails(eventDetails, columns,"EVENT_SOURCE", txnEvent.getEventSource());
				
				addDetails(eventDetails, columns,"TOTAL_DATA_SIZE", String.valueOf(txnEvent.getTotalDataSize()));
				columns.put("TOTAL_DATA_SIZE", txnEvent.getTotalDataSize());
								
				return createMessage(mediatorEvent, getHeaders(columns), inCfg);
			} else {
				LOG_RES.logger().error("0205.0715", new Object[]{TransactionEvent.class.getName(), inEvent});
			}
		} catch (NervException e) {
			LOG_RES.logger().error("0205.0716", new Object[]{inEvent.getEventType(), e.getMessage()}, e);
		}
		return null;
	}

	@Override
	protected String getSqlClause() {
		// Built on the first call and cached in sqlClause. EVENT_TYPE is a detail only and has no
		// column here.
		if (sqlClause == null) {
			sqlClause = 
				"INSERT INTO " + getTableName() +
					" (SESSION_ID, SERVICE_NAME, SERVICE_VERSION, OPERATION_NAME, NATIVE_ENDPOINT, " +
					"BINDING_NAME, TARGET_NAME, CONSUMER_NAME, PARTNER_ID, CONSUMER_IP, CONSUMER_ID, " +
					"STATUS, RESPONSE, REQUEST, TOTAL_TIME, PROVIDER_TIME, " +
					"INSERTTIMESTAMP, AUDITTIMESTAMP, ROOTCONTEXTID, PARENTCONTEXTID, CONTEXTID, MSGID, " +
					"SERVERID, EVENT_CREATE_TS, EVENT_USERNAME, EVENT_SOURCE, TOTAL_DATA_SIZE) VALUES " +
					"(:?SESSION_ID, :?SERVICE_NAME, :?SERVICE_VERSION, :?OPERATION_NAME, :?NATIVE_ENDPOINT, " +
					":?BINDING_NAME, :?TARGET_NAME, :?CONSUMER_NAME, :?PARTNER_ID, :?CONSUMER_IP, :?CONSUMER_ID, " +
					":?STATUS, :?RESPONSE, :?REQUEST, :?TOTAL_TIME, :?PROVIDER_TIME, " +
					":?INSERTTIMESTAMP, :?AUDITTIMESTAMP, :?ROOTCONTEXTID, :?PARENTCONTEXTID, :?CONTEXTID, :?MSGID, " +
					":?SERVERID, :?EVENT_CREATE_TS, :?EVENT_USERNAME, :?EVENT_SOURCE, :?TOTAL_DATA_SIZE)";
		}
		
		return sqlClause;
	}
	
}
