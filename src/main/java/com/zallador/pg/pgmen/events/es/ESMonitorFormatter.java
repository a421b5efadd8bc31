/*
 * Turns a monitor event into an Elasticsearch document. format checks the event type and passes a
 * MonitorEvent to makeEvent, which fills one ESEvent field by field, sending most values through
 * the base class's formatValueForField. formatConsumers and formatConsumerIds flatten the event's
 * consumer name list into comma-separated strings for the consumerName and consumerId fields. Any
 * other event type is logged with the expected class name and yields null, so callers must handle
 * a null result.
 */
package com.zallador.pg.pgmen.events.es;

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
 * This class formats event data for a Monitor Event.
 **/
public class ESMonitorFormatter extends ESBaseFormatter {

   public static final String BEAN_NAME = "ESMonitorFormatter";

   private boolean includeCollectionKey = false;

   protected ESMonitorFormatter() {
      super(DestinationConfigType.ELASTICSEARCH, EventType.Monitor);
   }

   @Override
   public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
      ESEvent esEvent = null;
      if (inEvent instanceof MonitorEvent) {
         esEvent = makeEvent((MonitorEvent) inEvent);
      } else {
         LOG_RES.logger().error("0205.0727", new Object[] { MonitorEvent.class.getName(), inEvent });
      }
      return esEvent;
   }

   private ESEvent makeEvent(MonitorEvent monEvent) {
      ESEvent esEvent;
      esEvent = new ESEvent(EventType.Monitor, getTypeName());
      esEvent.addField("eventType", formatValueForField(esEvent.getTypeName()));
      esEvent.addField("targetName", formatValueForField(PolicyGateway.getInstance().getTargetName()));
      // Falls back to the current clock time when the event carries no timestamp, so creationDate
      // is always a long in epoch milliseconds.
      long ts = (monEvent.getTimestamp() == null ? System.currentTimeMillis() : monEvent.getTimestamp().getTimeInMillis());
      esEvent.addField("creationDate", ts);
      esEvent.addField("apiId",
            CollectionUtils.removeUddiPrefix(formatValueForField(monEvent.getServiceName())));
      esEvent.addField("apiName", formatValueForField(monEvent.getServiceDisplayName()));
      esEvent.addField("apiVersion", formatValueForField(monEvent.getServiceVersion()));
      esEvent.addField("operationName", formatValueForField(monEvent.getOperationName()));
      // The consumer names are first joined into one comma-separated string, which is then
      // formatted as a whole by the consumer-name variant of the formatter.
      esEvent.addField("consumerName", formatValueForConsumerName(formatConsumers(monEvent)));
      esEvent.addField("consumerIp", formatValueForField(monEvent.getConsumerIP()));
      esEvent.addField("sessionId", formatValueForField(monEvent.getSessionId()));
      esEvent.addField("alertSource", formatValueForField(monEvent.getAlertSource()));
      // Guards against a null alert type so toString is never called on null; the empty string
      // then goes through the same field formatting.
      String alertStr = (monEvent.getAlertType() == null ? "" : monEvent.getAlertType().toString());
      esEvent.addField("alertType", formatValueForField(alertStr));
      esEvent.addField("alertDesc", formatValueForField(monEvent.getDescription()));
      esEvent.addField("monitorAttr", formatValueForField(monEvent.getMonitoredAttribute()));
      esEvent.addField("consumerId", formatValueForField(formatConsumerIds(monEvent)));
      return esEvent;
   }

   /**
    * Joins the formatted consumer names with commas and skips any that formatConsumer turns into
    * null or empty. idx counts only the entries kept, so commas fall between kept names. For
    * example, if the formatted values are x, empty, y, the result is x,y. A null name list gives
    * an empty string.
    */
   private String formatConsumers(MonitorEvent monEvent) {
      StringBuilder builder = new StringBuilder();
      if (monEvent.getConsumerNames() != null) {
         int idx = 0;
         String formatted = null;
         for (String consumer : monEvent.getConsumerNames()) {
            formatted = formatConsumer(consumer);
            if (!StringUtils.isEmpty(formatted)) {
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
    * Follows the same joining rule as formatConsumers, but takes each entry from getConsumerId
    * applied to the consumer name. Entries are skipped independently of the name list, so the nth
    * id lines up with the nth name only when neither list dropped an entry.
    */
   private String formatConsumerIds(MonitorEvent monEvent) {
      StringBuilder builder = new StringBuilder();
      if (monEvent.getConsumerNames() != null) {
         int idx = 0;
         String formatted = null;
         for (String consumer : monEvent.getConsumerNames()) {
            formatted = getConsumerId(consumer);
            if (!StringUtils.isEmpty(formatted)) {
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
