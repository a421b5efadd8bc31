/*
 * Turns a transaction event into an Elasticsearch document. format accepts only a
 * TransactionEvent, otherwise logging and returning null, and passes the destination config along
 * so makeEvent can decide whether to copy the request and response payloads. makeEvent also
 * derives timing figures from the ServiceInvokeEvent attached to the transaction. That event must
 * be non-null, since its fault flags and timestamps are read unconditionally.
 */
package com.zallador.pg.pgmen.events.es;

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
 * This class formats event data for a Transaction Event.
 **/
public class ESTransactionFormatter extends ESBaseFormatter {

   public static final String BEAN_NAME = "ESTransactionFormatter";

   protected ESTransactionFormatter() {
      super(DestinationConfigType.ELASTICSEARCH, EventType.Transactional);
   }

   @Override
   public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {

      ESEvent esEvent = null;

      if (inEvent instanceof TransactionEvent) {
         esEvent = makeEvent((TransactionEvent) inEvent, inCfg);
      } else {
         LOG_RES.logger().error("0205.0727", new Object[] { TransactionEvent.class.getName(), inEvent });
      }

      return esEvent;
   }

   private ESEvent makeEvent(TransactionEvent txnEvent, DestinationConfig inCfg) {

      ServiceInvokeEvent sie = txnEvent.getServiceInvokeEvent();

      ESEvent esEvent = new ESEvent(EventType.Transactional, getTypeName());
      esEvent.addField("eventType", formatValueForField(esEvent.getTypeName()));
      esEvent.addField("sessionId", formatValueForField(txnEvent.getSessionId()));
      esEvent.addField("apiId", CollectionUtils.removeUddiPrefix(formatValueForField(txnEvent.getServiceKey())));
      esEvent.addField("apiName", formatValueForField(txnEvent.getServiceDisplayName()));
      esEvent.addField("apiVersion", formatValueForField(txnEvent.getServiceVersion()));
      esEvent.addField("operationName", formatValueForField(txnEvent.getOperationName()));
      esEvent.addField("targetName", formatValueForField(PolicyGateway.getInstance().getTargetName()));
      esEvent.addField("consumerName", formatValueForField(formatConsumer(txnEvent.getConsumerName())));
      esEvent.addField("consumerIp", formatValueForField(txnEvent.getConsumerIP()));
      esEvent.addField("status", formatValueForField(txnEvent.formattedEventStatus()));
      esEvent.addField("consumerId", formatValueForField(getConsumerId(txnEvent.getConsumerName())));

      String payload = "";
      // A call counts as a fault when either the processing or the service fault flag is set. Both
      // payload checks below share this value.
      boolean isFault = sie.isProcessingFault() || sie.isServiceFault();
      // Because && binds tighter than ||, each condition pairs one setting with the fault state.
      // ALWAYS copies the payload, ONERROR copies it only for faults, and ONSUCCESS copies it only
      // when there is no fault. Any other setting leaves the field empty.
      if ( 
           inCfg.getIncludeRequest() == PayloadType.ALWAYS 
              || inCfg.getIncludeRequest() == PayloadType.ONERROR && isFault 
              || inCfg.getIncludeRequest() == PayloadType.ONSUCCESS && !isFault ) {
         payload = txnEvent.getRequestPayload() ;
      }
      esEvent.addField("request", payload);

      // Reset so that a request payload copied above cannot end up in the response field when the
      // response setting does not match.
      payload = "";
      if ( 
            inCfg.getIncludeResponse() == PayloadType.ALWAYS 
               || inCfg.getIncludeResponse() == PayloadType.ONERROR && isFault 
               || inCfg.getIncludeResponse() == PayloadType.ONSUCCESS && !isFault ) {
            payload = txnEvent.getResponsePayload() ;
      }
      esEvent.addField("response", payload);

      esEvent.addField("tolalDataSize", txnEvent.getTotalDataSize() + "");

      long respOut = sie.getResponseOutMillis();
      long respIn = sie.getResponseInMillis();
      long reqOut = sie.getRequestOutMillis();
      long reqIn = sie.getRequestInMillis();
      // The millisecond stamps are subtracted and stored as strings. totalTime runs from
      // request-in to response-out; for example, reqIn 1000 and respOut 1250 give "250".
      esEvent.addField("totalTime", (respOut - reqIn) + "");
      // A negative response-in stamp yields a providerTime of 0. Otherwise reqOut is subtracted
      // from respIn, so reqOut 1010 and respIn 1200 give 190.
      long elapsed = (respIn < 0 ? 0 : respIn - reqOut);
      esEvent.addField("providerTime", elapsed + "");

      long ts = (txnEvent.getTimestamp() == null ? System.currentTimeMillis() : txnEvent.getTimestamp().getTimeInMillis());
      esEvent.addField("creationDate", ts);
      return esEvent;
   }

}
