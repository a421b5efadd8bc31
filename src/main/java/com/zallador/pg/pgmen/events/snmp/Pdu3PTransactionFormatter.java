/*
 * Builds the SNMP trap variables for a TransactionEvent, sent as the transaction alert. Besides
 * the usual session, service, consumer and endpoint values, it reads the event's
 * ServiceInvokeEvent for the partner ID, the fault flags and the two round-trip timings. The
 * destination configuration decides, separately for the request and the response, whether the
 * payload is added, based on whether the invocation faulted. Other event classes raise
 * PgMenException.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.TransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.PayloadType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * An SNMP PDU Formatter for built-in &lt;TRANSACTION&gt; MEN event types.
 *
 */
public class Pdu3PTransactionFormatter extends BasePduFormatter {
	/**
	 * Formatter to map the data in a &lt;TRANSACTION&gt; MEN event to SNMP
	 * trap variables.
	 */
	public Pdu3PTransactionFormatter() {
		// Passes the base class the SNMP destination type and the Transactional event type.
		super(DestinationConfigType.SNMP, EventType.Transactional);
	}

	@Override
	/**
	 * Map the &lt;TRANSACTION&gt; MEN event to SNMP trap variables. Request and
	 * response payloads are included depending on the destination configuration.
	 */
	protected Map<SnmpVariables, Object> toVarsMap(DCEvent inEvent, DestinationConfig inCfg) {
		Map<SnmpVariables, Object> returnMap = new HashMap<SnmpVariables, Object>();
		if (inEvent instanceof TransactionEvent) {
			TransactionEvent xActEvent = (TransactionEvent)inEvent;
			// The ServiceInvokeEvent must be non-null, because its partner ID, fault flags and
			// timings are all read below.
			ServiceInvokeEvent sie = xActEvent.getServiceInvokeEvent();
			
			returnMap.put(SnmpVariables.RUNTIME_SESSION, xActEvent.getSessionId());
			returnMap.put(SnmpVariables.CONTRACT_NAME, xActEvent.getServiceName());
			returnMap.put(SnmpVariables.SERVICE_VERSION, xActEvent.getServiceVersion());
			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
			Calendar tm = xActEvent.getTimestamp();
			long eventMillis = (tm == null) ? System.currentTimeMillis() : tm.getTimeInMillis();
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));
			returnMap.put(SnmpVariables.CONSUMER, inEvent.getConsumerName());
			// The consumer IP is stored as returned, with no empty-string default as in the other
			// formatters.
			returnMap.put(SnmpVariables.CONSUMER_IP, inEvent.getConsumerIP());
			// The request status text comes from the event's own formattedEventStatus.
			returnMap.put(SnmpVariables.REQUEST_STATUS, xActEvent.formattedEventStatus());
			String epURL =(xActEvent.getTargetEPR() == null) ? "" : xActEvent.getTargetEPR();
			returnMap.put(SnmpVariables.NATIVE_ENDPOINT, epURL);
			returnMap.put(SnmpVariables.CONTRACT_URL, epURL);
			returnMap.put(SnmpVariables.OPERATION_NAME, xActEvent.getOperationName());
			returnMap.put(SnmpVariables.CONSUMER_ID, inEvent.getConsumerId());
			returnMap.put(SnmpVariables.PARTNER_ID, sie.getPartnerID());

			// A null configuration adds neither payload; only the status, identity and timing
			// values are sent.
			if (inCfg != null) {
				// The response payload is added for ALWAYS, for ONERROR when a processing or
				// service fault is flagged, and for ONSUCCESS when neither is flagged; any other
				// setting leaves it out. For example, ONERROR with only isServiceFault true
				// includes it.
				if (inCfg.getIncludeResponse() == PayloadType.ALWAYS
						|| (inCfg.getIncludeResponse() == PayloadType.ONERROR && (sie.isProcessingFault() || sie
								.isServiceFault()))
						|| (inCfg.getIncludeResponse() == PayloadType.ONSUCCESS && (!sie.isProcessingFault() && !sie
								.isServiceFault()))) {
					String payload = xActEvent.getResponsePayload();
					returnMap.put(SnmpVariables.RESPONSE_PAYLOAD, payload);
				}
				// The request payload uses the same three-way rule with its own setting. So with a
				// service fault, an ONSUCCESS request setting omits the request even if the
				// response is included.
				if (inCfg.getIncludeRequest() == PayloadType.ALWAYS
						|| (inCfg.getIncludeRequest() == PayloadType.ONERROR && (sie.isProcessingFault() || sie
								.isServiceFault()))
						|| (inCfg.getIncludeRequest() == PayloadType.ONSUCCESS && (!sie.isProcessingFault() && !sie
								.isServiceFault()))) {
					String payload = xActEvent.getRequestPayload();
					returnMap.put(SnmpVariables.REQUEST_PAYLOAD, payload);
				}
			}
			
			// The millisecond timings are turned into decimal strings, so 250 is sent as "250".
			// They are added whether or not a configuration was given.
			returnMap.put(SnmpVariables.PROVIDER_ROUNDTRIP_TIME, ""+ sie.getProviderRoundTripMillis());
			returnMap.put(SnmpVariables.TOTAL_ROUNDTRIP_TIME, ""+sie.getTotalElapsedMillis());

             return returnMap;
		}
		// Reached only when the event is not a TransactionEvent. Both class names are logged under
		// 0205.0017 and the exception is thrown.
		Object[] params = new Object[] {getClass().getName(), inEvent.getClass().getName()};
		LOG_RES.logger().error("0205.0017", params);
		throw new PgMenException(BUNDLE_NAME, "0205.0017", params, CLASS_LOADER);
	}

	@Override
	protected SnmpAlerts getAlertType() {
		return SnmpAlerts.TRANSACTION_ALERT;
	}
}
