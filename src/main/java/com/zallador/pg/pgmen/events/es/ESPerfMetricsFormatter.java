/*
 * Turns a performance data event into an Elasticsearch document of interval statistics. format
 * accepts only a PerfDataEvent and otherwise logs and returns null. makeEvent reads identity
 * fields from the event and the interval bounds and counters from its Accumulator. It uses the
 * includeFaults flag of the shared MetricsFormatter bean to choose whether response-time figures
 * cover all calls or only successful ones. No consumer fields are written.
 */
package com.zallador.pg.pgmen.events.es;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.MetricInfoFormatter;
import com.zallador.pg.pgmen.events.PerfDataEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;

import java.io.Serializable;

/**
 * This class formats event data for a Performance Data Event.
 **/
public class ESPerfMetricsFormatter extends ESBaseFormatter {

   public static final String BEAN_NAME = "ESPerfMetricsFormatter";

   private boolean includeCollectionKey = false;

   protected ESPerfMetricsFormatter() {
      super(DestinationConfigType.ELASTICSEARCH, EventType.PerformanceData);
   }

   @Override
   public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
      ESEvent esEvent = null;
      if (inEvent instanceof PerfDataEvent) {
         esEvent = makeEvent((PerfDataEvent) inEvent);
      } else {
         LOG_RES.logger().error("0205.0727", new Object[] { PerfDataEvent.class.getName(), inEvent });
      }
      return esEvent;
   }

   private ESEvent makeEvent(PerfDataEvent perfEvent) {

      // The bean is fetched on every call, so a change to its includeFaults flag shows up in the
      // next document. The flag is read four times: once for the includeFaults string field and
      // once for each response-time figure.
      MetricInfoFormatter metricsFormatter = (MetricInfoFormatter) ConfigUtil.getInstance().getBean("MetricsFormatter");

      ESEvent esEvent;
      esEvent = new ESEvent(EventType.PerformanceData, getTypeName());
      esEvent.addField("eventType", formatValueForField(esEvent.getTypeName()));
      esEvent.addField("apiId",
            CollectionUtils.removeUddiPrefix(formatValueForField(perfEvent.getServiceName())));
      esEvent.addField("apiName", formatValueForField(perfEvent.getServiceDisplayName()));
      esEvent.addField("apiVersion", formatValueForField(perfEvent.getServiceVersion()));
      esEvent.addField("operationName", formatValueForField(perfEvent.getOperationName()));
      esEvent.addField("targetName", formatValueForField(PolicyGateway.getInstance().getTargetName()));
      String includeStr = Boolean.toString(metricsFormatter.isIncludeFaults());
      esEvent.addField("includeFaults", formatValueForField(includeStr));
      // The interval bounds are written as strings, produced by the base class from the
      // accumulator's time interval.
      esEvent.addField("intervalStart",
            getTimeStampAsString(perfEvent.getAccumulator().getTimeInterval().getStart()));
      esEvent.addField("intervalStop",
            getTimeStampAsString(perfEvent.getAccumulator().getTimeInterval().getStop()));
      long ts = (perfEvent.getTimestamp() == null ? System.currentTimeMillis() : perfEvent.getTimestamp()
            .getTimeInMillis());
      esEvent.addField("creationDate", ts);

      Accumulator acc = perfEvent.getAccumulator();
      float avail = acc.getAvailability();
      // Availability is stored as the float's string form, so 99.5 becomes "99.5", while the
      // counts below stay numeric.
      esEvent.addField("availability", avail + "");
      int fail = acc.getFailureCount();
      esEvent.addField("faultCount", fail);
      int success = acc.getSuccessCount();
      esEvent.addField("successCount", success);
      // totalCount is the sum of the two counters; for example, 7 successes and 3 faults give 10.
      esEvent.addField("totalCount", success + fail);
      // With includeFaults set, the slowest, fastest and average times span every call; otherwise
      // they cover only successful calls. Each is cast to int, which drops the fraction, so 12.9
      // is stored as 12.
      float max = (metricsFormatter.isIncludeFaults() ? acc.getSlowestInvoke() : acc.getSlowestGoodInvoke());
      esEvent.addField("maxResponseTime", (int) max);
      float min = (metricsFormatter.isIncludeFaults() ? acc.getFastestInvoke() : acc.getFastestGoodInvoke());
      esEvent.addField("minResponseTime", (int) min);
      float avg = (metricsFormatter.isIncludeFaults() ? acc.getCombinedAverage() : acc.getAverageSuccess());
      esEvent.addField("avgResponseTime", (int) avg);
      return esEvent;
   }

   public boolean isIncludeCollectionKey() {
      return includeCollectionKey;
   }

   public void setIncludeCollectionKey(boolean includeCollectionKey) {
      this.includeCollectionKey = includeCollectionKey;
   }

}
