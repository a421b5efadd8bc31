package com.zallador.pg.pgmen.events.es;

import com.zallador.apigateway.api.model.microgateway.GatewayDetails;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.events.AuditlogEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.MetricInfoFormatter;
import com.zallador.pg.pgmen.events.PGLifeCycleEvent;
import com.zallador.pg.pgmen.events.PerfDataEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.util.UUID;

/**
 * Base class to format events for the Gateway PG
 * 
 *
 */
public abstract class ESGatewayBaseFormatter extends ESBaseFormatter {

  /**
   * constructor
   * 
   * @param inDestType
   *          the destination type
   * @param inEventType
   *          the event type
   */
  protected ESGatewayBaseFormatter(DestinationConfigType inDestType, EventType inEventType) {
    super(inDestType, inEventType);
  }

  /**
   * fill the ESEvent with the fields of the lifecycle event
   * 
   * @param lcEvent
   *          the incoming lifecycle event to format
   * @param esEvent
   *          the empty ESEvent that needs attributes accordingly
   * @return ESlifecycle Event of type ESEvent
   */
  protected ESEvent makeLifeCycleEvent(PGLifeCycleEvent lcEvent, ESEvent esEvent) {

    // Taken from the type the subclass gave the ESEvent, not from the incoming event.
    esEvent.addField("eventType", formatValueForField(esEvent.getEventType().toString()));
    
    // With no timestamp, the formatting time is used. creationDate is numeric millis here, whereas
    // audit log events store it as text.
    long ts = (lcEvent.getTimestamp() == null) ? System.currentTimeMillis()
        : lcEvent.getTimestamp().getTimeInMillis();
    esEvent.addField("creationDate", ts);
    esEvent.addField("eventStatus", formatValueForField(lcEvent.getLifeCycleState().toString()));

    // With no GatewayDetails instance, both source fields are still added, with null values.
    esEvent.addField("sourceGateway", GatewayDetails.getInstance() != null? 
        GatewayDetails.getInstance().getSourceGateway() : null);
    esEvent.addField("sourceGatewayDetails", GatewayDetails.getInstance() != null? 
        GatewayDetails.getInstance().getSourceGatewayDetails() : null);
    return esEvent;
  }

  /**
   * fill the ESEvent with the fields of the performance data event
   * 
   * @param perfEvent
   *          the incoming perf event to format
   * @param esEvent
   *          the empty ESEvent that needs attributes accordingly
   * @return PerformanceData/ Metrics Event of type ESEvent
   */

  protected ESEvent makePerfMetricsEvent(PerfDataEvent perfEvent, ESEvent esEvent) {

    // Looked up again for every event. The cast fails if the bean has another type.
    MetricInfoFormatter metricsFormatter = (MetricInfoFormatter) BeanConfigUtil.getInstance()
        .getBean("MetricsFormatter");

    esEvent.addField("eventType", formatValueForField(esEvent.getEventType().toString()));
    esEvent.addField("apiId", formatValueForField(perfEvent.getApiId()));
    esEvent.addField("apiName", formatValueForField(perfEvent.getApiName()));
    esEvent.addField("apiVersion", formatValueForField(perfEvent.getApiVersion()));
    esEvent.addField("operationName", formatValueForField(perfEvent.getOperationName()));
    // Stored as the text "true" or "false", not as a boolean.
    String includeStr = Boolean.toString(metricsFormatter.isIncludeFaults());
    esEvent.addField("includeFaults", formatValueForField(includeStr));
    esEvent.addField("intervalStart", getTimeStampAsString(perfEvent.getAccumulator().getTimeInterval().getStart()));
    esEvent.addField("intervalStop", getTimeStampAsString(perfEvent.getAccumulator().getTimeInterval().getStop()));
  
    long ts = (perfEvent.getTimestamp() == null) ? System.currentTimeMillis()
        : perfEvent.getTimestamp().getTimeInMillis();
    esEvent.addField("creationDate", ts);

    Accumulator acc = perfEvent.getAccumulator();
    float avail = acc.getAvailability();
    esEvent.addField("availability", avail);
    int fail = acc.getFailureCount();
    esEvent.addField("faultCount", fail);
    int success = acc.getSuccessCount();
    esEvent.addField("successCount", success);
    // Faults plus successes, e.g. 8 successes and 2 faults give 10.
    esEvent.addField("totalCount", success + fail);
    // With faults included, max, min and average cover all invocations. Otherwise they cover
    // successful ones only, so the three values always agree on the same set.
    long max = metricsFormatter.isIncludeFaults() ? acc.getSlowestInvoke() : acc
        .getSlowestGoodInvoke();
    esEvent.addField("maxResponseTime", max);
    long min = metricsFormatter.isIncludeFaults() ? acc.getFastestInvoke() : acc
        .getFastestGoodInvoke();
    esEvent.addField("minResponseTime", min);
    float avg = metricsFormatter.isIncludeFaults() ? acc.getCombinedAverage() : acc.getAverageSuccess();
    // The cast truncates toward zero: an average of 12.9 is stored as 12.
    esEvent.addField("avgResponseTime", (long)avg);

    esEvent.addField("sourceGateway", GatewayDetails.getInstance() != null? 
        GatewayDetails.getInstance().getSourceGateway() : null);
    esEvent.addField("sourceGatewayDetails", GatewayDetails.getInstance() != null? 
        GatewayDetails.getInstance().getSourceGatewayDetails() : null);

    return esEvent;
  }
 
  /**
   * fill the ESEvent with the fields of the audit log event
   * 
   * @param auditlogEventEvent
   *          the incoming audit log event to format
   * @param esEvent
   *          the empty ESEvent that needs attributes accordingly          
   * @return Audit Log Event of type ESEvent          
   */
  
  protected ESEvent makeAuditLogEvent(AuditlogEvent auditlogEventEvent, ESEvent esEvent){
    // A fixed literal, unlike the other events, which store their EventType text.
    esEvent.addField("eventType", "Audit log");
    esEvent.addField("objectType", formatValueForField(auditlogEventEvent
        .getObjectType().name()));
    esEvent.addField("action", formatValueForField(auditlogEventEvent.getAction()));
    esEvent.addField("object", formatValueForField(auditlogEventEvent.getObject()));
    esEvent.addField("message", formatValueForField(auditlogEventEvent.getMessage()));
   
    esEvent.addField("user", formatValueForField(auditlogEventEvent.getUser()));
    esEvent.addField("sourceMachine", formatValueForField(auditlogEventEvent.getSourceMachine()));
    esEvent.addField("clientIPAddress", formatValueForField(auditlogEventEvent.getClientIPAddress()));
    esEvent.addField("status", formatValueForField(auditlogEventEvent.getStatus()));
    esEvent.addField("payload", formatValueForField(auditlogEventEvent.getPayload()));
    // Text form taken from the date's toString. A numeric copy follows for Elasticsearch
    // destinations.
    esEvent.addField("creationDate",
        formatValueForField(String.valueOf(auditlogEventEvent.getCreationDate())));
    // Only for ELASTICSEARCH destinations is the creation time also added as epoch millis.
    if(DestinationConfigType.ELASTICSEARCH.equals(getDestinationConfigType())){
      esEvent.addField("creationDateInMillis", auditlogEventEvent.getCreationDate().getTime());
    }
    // A new random id on every call, so formatting the same event twice yields two different ids.
    esEvent.addField("id", formatValueForField(UUID.randomUUID().toString()));

    esEvent.addField("sourceGateway", GatewayDetails.getInstance() != null? 
        GatewayDetails.getInstance().getSourceGateway() : null);
    esEvent.addField("sourceGatewayDetails", GatewayDetails.getInstance() != null? 
        GatewayDetails.getInstance().getSourceGatewayDetails() : null);
    
    return esEvent;
  }
}
