/*
 * Turns a transaction event and its attached service invocation record into a map of SNMP variable
 * values and names its alert as a transaction alert. toVarsMap reads identity and timing fields
 * from the event. It takes fault flags, partner id, round-trip times and endpoint from the
 * ServiceInvokeEvent. The destination configuration decides whether request and response payloads
 * are added. Any other event type is logged and rejected with an exception.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventMarker;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.TransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.PayloadType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Formatter for SNMP transaction success/failure events for sending it to
 * CentraSite.
 * 
 */
public class PduCsTransactionFormatter extends BasePduFormatter {

	public PduCsTransactionFormatter() {
		super(DestinationConfigType.CENTRASITE, EventType.Transactional);
	}

	@Override
	protected Map<SnmpVariables, Object> toVarsMap(
			DCEvent inEvent,
			DestinationConfig inCfg) {
		Map<SnmpVariables, Object> returnMap = new HashMap<SnmpVariables, Object>();
		if (inEvent instanceof TransactionEvent) {
			TransactionEvent xActEvent = (TransactionEvent) inEvent;
			// The invocation record is dereferenced further down without a null check, so a
			// transaction event must carry one.
			ServiceInvokeEvent sie = xActEvent.getServiceInvokeEvent();
			returnMap.put(SnmpVariables.RUNTIME_SESSION, xActEvent
					.getSessionId());
			String key = xActEvent.getServiceKey();
			returnMap.put(SnmpVariables.CONTRACT_NAME, (key == null ? ""
					: key));
			returnMap.put(SnmpVariables.SERVICE_VERSION, xActEvent
					.getServiceVersion());
			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
			// A null timestamp is replaced by the current time before formatting.
			Calendar tm = xActEvent.getTimestamp();
			returnMap.put(
					SnmpVariables.TRANSACTION_DATE,
					formattedDateTime((tm == null ? System.currentTimeMillis()
							: tm.getTimeInMillis())));
			returnMap.put(SnmpVariables.CONSUMER, inEvent.getConsumerName());
			returnMap.put(SnmpVariables.CONSUMER_IP, inEvent.getConsumerIP());
			returnMap.put(SnmpVariables.PARTNER_ID, TransactionEvent
					.normalizeForLog(sie.getPartnerID()));
			returnMap.put(SnmpVariables.REQUEST_STATUS, xActEvent
					.formattedEventStatus());
			returnMap.put(SnmpVariables.OPERATION_NAME, xActEvent.getOperationName());
			// A null configuration adds neither payload. Each payload is included for ALWAYS, for
			// ONERROR when a processing or service fault was flagged, and for ONSUCCESS when
			// neither was; any other setting leaves it out. For example, ONERROR with only
			// isServiceFault true adds the payload, while ONSUCCESS in that case does not.
			if (inCfg != null) {
				if (inCfg.getIncludeResponse() == PayloadType.ALWAYS
						|| (inCfg.getIncludeResponse() == PayloadType.ONERROR && (sie
								.isProcessingFault() || sie.isServiceFault()))
						|| (inCfg.getIncludeResponse() == PayloadType.ONSUCCESS && !sie
								.isProcessingFault() && !sie.isServiceFault())) {
					String payload = xActEvent.getResponsePayload();
					returnMap.put(SnmpVariables.RESPONSE_PAYLOAD, payload);
				}
				if (inCfg.getIncludeRequest() == PayloadType.ALWAYS
						|| (inCfg.getIncludeRequest() == PayloadType.ONERROR && (sie
								.isProcessingFault() || sie.isServiceFault()))
						|| (inCfg.getIncludeRequest() == PayloadType.ONSUCCESS && !sie
								.isProcessingFault() && !sie.isServiceFault())) {
					String payload = xActEvent.getRequestPayload();
					returnMap.put(SnmpVariables.REQUEST_PAYLOAD, payload);
				}
			}
			// Round-trip times are stored as decimal strings, so a value of 250 becomes "250".
			returnMap.put(SnmpVariables.PROVIDER_ROUNDTRIP_TIME, ""
					+ sie.getProviderRoundTripMillis());
			returnMap.put(SnmpVariables.TOTAL_ROUNDTRIP_TIME, ""
					+ sie.getTotalElapsedMillis());
			// The endpoint comes from the invocation record, not the event, and fills both the
			// native endpoint and the contract URL.
			String epURL = (sie.getTargetEPR() == null ? "" : sie.getTargetEPR());
			returnMap.put(SnmpVariables.NATIVE_ENDPOINT, epURL);
			returnMap.put(SnmpVariables.CONTRACT_URL, epURL);
			returnMap.put(SnmpVariables.CONSUMER_ID, inEvent.getConsumerId());
			// Marker fields are written only when a marker exists.
			EventMarker marker = xActEvent.getEventMarker();
			if (marker != null) {
				returnMap.put(SnmpVariables.CLUSTER_MEMBER,
						marker.getClusterMember());
				returnMap.put(SnmpVariables.CYCLE_TICK, marker.getCycleTick());
				returnMap.put(SnmpVariables.SERVICE_NAME,
						marker.getServiceName());
				returnMap.put(SnmpVariables.RUNTIME_POLICY_NAME,
						marker.getRuntimePolicyName());
			}
		} else {
			Object params[] = { this.getClass().getName(),
					inEvent.getClass().getName() };
			LOG_RES.logger().error("0205.0017", params);
			throw new PgMenException(BUNDLE_NAME, "0205.0017", params,
					CLASS_LOADER);
		}
		return returnMap;
	}

	@Override
	protected SnmpAlerts getAlertType() {
		return SnmpAlerts.TRANSACTION_ALERT;
	}

}
