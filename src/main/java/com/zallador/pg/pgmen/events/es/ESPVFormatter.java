/*
 * Turns a policy violation event into an Elasticsearch document. format accepts only a
 * PolicyViolationEvent and logs and returns null for anything else. makeEvent builds the ESEvent
 * with the same field names as the monitor document, minus monitorAttr. The event carries a single
 * consumer name, so consumerName and consumerId are each derived from that one value rather than
 * from a joined list.
 */
package com.zallador.pg.pgmen.events.es;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PolicyViolationEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.util.CollectionUtils;

import java.io.Serializable;

/**
 * This class formats event data for a Policy Violation Event.
 **/
public class ESPVFormatter extends ESBaseFormatter {

   public static final String BEAN_NAME = "ESPVFormatter";

   protected ESPVFormatter() {
      super(DestinationConfigType.ELASTICSEARCH, EventType.PolicyViolation);
   }

   @Override
   public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
      ESEvent esEvent = null;
      if (inEvent instanceof PolicyViolationEvent) {
         esEvent = makeEvent((PolicyViolationEvent) inEvent);
      } else {
         LOG_RES.logger().error("0205.0727", new Object[] { PolicyViolationEvent.class.getName(), inEvent });
      }
      return esEvent;
   }

   private ESEvent makeEvent(PolicyViolationEvent pvEvent) {
      ESEvent esEvent = new ESEvent(EventType.PolicyViolation, getTypeName());
      esEvent.addField("eventType", formatValueForField(esEvent.getTypeName()));
      esEvent.addField("targetName", formatValueForField(PolicyGateway.getInstance().getTargetName()));
      // Uses the current clock time when the event has no timestamp, so creationDate is always
      // set.
      long ts = (pvEvent.getTimestamp() == null ? System.currentTimeMillis() : pvEvent.getTimestamp().getTimeInMillis());
      esEvent.addField("creationDate", ts);
      // apiId comes from the service key passed through CollectionUtils.removeUddiPrefix, while
      // apiName below is taken from the service name.
      esEvent.addField("apiId",
            CollectionUtils.removeUddiPrefix(formatValueForField(pvEvent.getServiceKey())));
      esEvent.addField("apiName", formatValueForField(pvEvent.getServiceName()));
      esEvent.addField("apiVersion", formatValueForField(pvEvent.getServiceVersion()));
      esEvent.addField("operationName", formatValueForField(pvEvent.getOperationName()));
      esEvent.addField("consumerName", formatValueForField(formatConsumer(pvEvent.getConsumerName())));
      esEvent.addField("consumerIp", formatValueForField(pvEvent.getConsumerIP()));
      esEvent.addField("sessionId", formatValueForField(pvEvent.getSessionId()));
      esEvent.addField("alertSource", formatValueForField(pvEvent.getAlertSource()));
      // A null alert type becomes an empty string before formatting, which avoids a toString call
      // on null.
      String alertStr = (pvEvent.getAlertType() == null ? "" : pvEvent.getAlertType().toString());
      esEvent.addField("alertType", formatValueForField(alertStr));
      esEvent.addField("alertDesc", formatValueForField(pvEvent.getDescription()));
      // The id is looked up from the raw consumer name, not from the formatted value used for
      // consumerName above.
      esEvent.addField("consumerId", formatValueForField(getConsumerId(pvEvent.getConsumerName())));
      return esEvent;
   }
}
