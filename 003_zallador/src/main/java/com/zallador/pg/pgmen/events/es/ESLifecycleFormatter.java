package com.zallador.pg.pgmen.events.es;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGLifeCycleEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

/**
 * Life Cycle event formatter
 * 
 *
 */
public class ESLifecycleFormatter extends ESGatewayBaseFormatter {

  /** static bean name */
  public static final String BEAN_NAME = "ESLifecycleFormatter";

  /**
   * constructor
   */
  protected ESLifecycleFormatter() {
    // Binds this formatter to Lifecycle, which becomes the ESEvent type and thus the eventType
    // field.
    super(DestinationConfigType.ELASTICSEARCH, EventType.Lifecycle);
  }

  /**
   * convert the incoming event to a map
   * 
   * @param inEvent
   *          the incoming event to format
   * @param inCfg
   *          the dest DestinationConfig
   * @return event that can be published, or null if the event is not a lifecycle event
   * @exception com.zallador.pg.pgmen.PgMenException
   *              if formatting fails
   */
  public Serializable format(Event inEvent, DestinationConfig inCfg) throws PgMenException {

    ESEvent esEvent = null;
    // Any other event type is logged with the expected class and the event. No exception is
    // thrown; null is returned.
    if (inEvent instanceof PGLifeCycleEvent) {
      esEvent = makeLifeCycleEvent((PGLifeCycleEvent) inEvent,
          new ESEvent(EventType.Lifecycle, getTypeName()));
    } else {
      LOG_RES.logger().error("0205.0727",
          new Object[] { PGLifeCycleEvent.class.getName(), inEvent });
    }
    return esEvent;
  }
}
