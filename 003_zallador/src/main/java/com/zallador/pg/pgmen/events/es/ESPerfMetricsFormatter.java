package com.zallador.pg.pgmen.events.es;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PerfDataEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

/**
 * PD Event formatter
 * 
 * 
 */
public class ESPerfMetricsFormatter extends ESGatewayBaseFormatter {

  /** static bean name */
  public static final String BEAN_NAME = "ESPerfMetricsFormatter";

  /* instance members */

  private boolean includeCollectionKey = false;

  /**
   * constructor
   */
  protected ESPerfMetricsFormatter() {
    // Binds this formatter to PerformanceData, which becomes the ESEvent type and the eventType
    // field.
    super(DestinationConfigType.ELASTICSEARCH, EventType.PerformanceData);
  }

  /**
   * convert the incoming event to a map
   * 
   * @param inEvent
   *          the incoming event to format
   * @param inCfg
   *          the dest DestinationConfig
   * @return event that can be published, or null if the event is not a performance data event
   * @exception com.zallador.pg.pgmen.PgMenException
   *              if formatting fails
   */
  public Serializable format(Event inEvent, DestinationConfig inCfg) throws PgMenException {

    ESEvent esEvent = null;
    // Any other event type is logged with the expected class and the event. No exception is
    // thrown; null is returned, so callers must handle null.
    if (inEvent instanceof PerfDataEvent) {
      esEvent = makePerfMetricsEvent((PerfDataEvent) inEvent,
          new ESEvent(EventType.PerformanceData, getTypeName()));
    } else {
      LOG_RES.logger().error("0205.0727",
          new Object[] { PerfDataEvent.class.getName(), inEvent });
    }
    return esEvent;
  }

  /**
   * flag if composite key string is to be included
   * 
   * @return the compositeKey
   */
  public boolean isIncludeCollectionKey() {
    return includeCollectionKey;
  }

  /**
   * set flag if composite key string is to be included
   * 
   * @param compositeKey
   *          the compositeKey to set
   */
  public void setIncludeCollectionKey(boolean compositeKey) {
    this.includeCollectionKey = compositeKey;
  }
 
}
