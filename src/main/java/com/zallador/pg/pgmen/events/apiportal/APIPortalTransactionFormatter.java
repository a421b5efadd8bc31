/*
 * Turns a TransactionEvent into an APIPortalEvent. The event's request and response payloads are
 * included only as the DestinationConfig allows for the call's fault status. Timings are derived
 * from four millisecond stamps on the ServiceInvokeEvent. Unlike the other formatters, format
 * passes the configuration on to makeEvent.
 */
package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.TransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.PayloadType;
import com.zallador.pg.util.CollectionUtils;

import java.io.Serializable;

/**
 * Formatter for <code>TransactionEvent</code>.  
 */
public class APIPortalTransactionFormatter extends APIPortalBaseFormatter {
	public static final String BEAN_NAME = "APIPortalTransactionFormatter";

	protected APIPortalTransactionFormatter() {
		super(DestinationConfigType.APIPORTAL, EventType.Transactional);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
		APIPortalEvent apiportalEvent = null;
		if (inEvent instanceof TransactionEvent) {
			apiportalEvent = makeEvent((TransactionEvent) inEvent, inCfg);
		} else {
			LOG_RES.logger().error("0205.1105", new Object[] {TransactionEvent.class.getName(), inEvent});
		}
		return apiportalEvent;		
	}
	
	/**
	 * Make <code>APIPortalEvent</code> for the specified <code>TransactionEvent</code>.
	 * 
	 * @param txnEvent transaction event
	 * @param inCfg configuration to determine if payload should be included
	 * 
	 * @return <code>APIPortalEvent</code> instance
	 */
	private APIPortalEvent makeEvent(TransactionEvent txnEvent, DestinationConfig inCfg) {
		APIPortalEvent apiportalEvent = new APIPortalEvent(EventType.Transactional, getTypeName());
		apiportalEvent.addField("eventType", formatValueForField(apiportalEvent.getTypeName()));
		apiportalEvent.addField("sessionId", formatValueForField(txnEvent.getSessionId()));
		apiportalEvent.addField("apiId", CollectionUtils.removeUddiPrefix(formatValueForField(txnEvent.getServiceKey())));
		apiportalEvent.addField("apiName", formatValueForField(txnEvent.getServiceDisplayName()));
		apiportalEvent.addField("apiVersion", formatValueForField(txnEvent.getServiceVersion()));
		apiportalEvent.addField("operationName", formatValueForField(txnEvent.getOperationName()));
		apiportalEvent.addField("targetName", formatValueForField(PolicyGateway.getInstance().getTargetName()));
		apiportalEvent.addField("consumerName", formatValueForField(formatConsumer(txnEvent.getConsumerName())));
		apiportalEvent.addField("consumerIp", formatValueForField(txnEvent.getConsumerIP()));
		apiportalEvent.addField("status", formatValueForField(txnEvent.formattedEventStatus()));
		apiportalEvent.addField("consumerId", formatValueForField(getConsumerId(txnEvent.getConsumerName())));
		// Request payload
		String payload = "";
		// The service invoke event is used without a null check, so every transaction event must
		// carry one.
		ServiceInvokeEvent sie = txnEvent.getServiceInvokeEvent();
		// A call counts as faulty if either a processing fault or a service fault was recorded.
		boolean isFault = sie.isProcessingFault() || sie.isServiceFault();
		// ALWAYS includes the payload, ONERROR includes it only for faulty calls, and ONSUCCESS
		// includes it only for calls without faults. Any other setting leaves the field empty. For
		// example, ONERROR on a successful call sends "".
		if (
			inCfg.getIncludeRequest() == PayloadType.ALWAYS ||
			((inCfg.getIncludeRequest() == PayloadType.ONERROR) && isFault) ||
			((inCfg.getIncludeRequest() == PayloadType.ONSUCCESS) && ! isFault))
		{
			payload = txnEvent.getRequestPayload();
		}
		apiportalEvent.addField("request", payload);
		// Response payload
		payload = "";
		// The response uses its own setting, but the same fault status and rules as the request.
		if (
			inCfg.getIncludeResponse() == PayloadType.ALWAYS ||
			((inCfg.getIncludeResponse() == PayloadType.ONERROR) && isFault) ||
			((inCfg.getIncludeResponse() == PayloadType.ONSUCCESS) && ! isFault))
		{
			payload = txnEvent.getResponsePayload();
		}
		apiportalEvent.addField("response", payload);
		// The key is sent exactly as spelled here, with the size converted to a string.
		apiportalEvent.addField("tolalDataSize", txnEvent.getTotalDataSize()+"");
		long respOut = sie.getResponseOutMillis();
		long respIn = sie.getResponseInMillis();
		long reqOut = sie.getRequestOutMillis();
		long reqIn = sie.getRequestInMillis();
		// Total time runs from the request arriving to the response leaving. For example, reqIn
		// 1000 and respOut 1250 give "250".
		apiportalEvent.addField("totalTime", (respOut-reqIn)+"");
		// A negative response-in stamp yields 0. Otherwise, provider time is respIn minus reqOut.
		// For example, reqOut 1020 and respIn 1200 give 180.
		long elapsed = respIn < 0 ? 0 : (respIn - reqOut);
		apiportalEvent.addField("providerTime", elapsed+"");
		// Falls back to the current time when the event has no timestamp.
		long ts = txnEvent.getTimestamp() == null ? System.currentTimeMillis() : txnEvent.getTimestamp().getTimeInMillis();
		apiportalEvent.addField("creationDate", ts);
		return apiportalEvent;
	}
}
