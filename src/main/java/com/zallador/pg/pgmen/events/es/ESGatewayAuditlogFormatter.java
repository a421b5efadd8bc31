package com.zallador.pg.pgmen.events.es;

import com.zallador.pg.pgmen.events.AuditlogEvent;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

/**
 * Audit log event formatter for the Gateway PG
 * 
 * 
*/
public class ESGatewayAuditlogFormatter extends ESGatewayBaseFormatter{

  /** static bean name */
  public static final String BEAN_NAME = "ESGatewayAuditlogFormatter";

  /* instance members */

  private boolean includeCollectionKey = false;
  
  /**
   * constructor
   */
  protected ESGatewayAuditlogFormatter(){
    // The destination is fixed to ELASTICSEARCH, so makeAuditLogEvent always adds
    // creationDateInMillis for this formatter.
    super(DestinationConfigType.ELASTICSEARCH,
        EventType.GatewayAuditLogEvent);
  }

  /**
   * convert the incoming event to a map
   * 
   * @param inEvent
   *          the incoming event to format
   * @param inCfg
   *          the dest DestinationConfig
   * @return event that can be published, or null if the event is not an audit log event
   * @throws Exception
   *              if formatting fails
   */
  public Serializable format(Event inEvent, DestinationConfig inCfg)
      throws Exception{

    ESEvent esEvent = null;
    // A non-audit event is logged with the expected class and the event itself. No exception is
    // thrown; null is returned, so callers must handle null.
    if(inEvent instanceof AuditlogEvent){
      esEvent = makeAuditLogEvent((AuditlogEvent)inEvent, new ESEvent(EventType.GatewayAuditLogEvent,
          getTypeName()));
    } else{
      LOG_RES.logger().error("0205.0727",
          new Object[] { AuditlogEvent.class.getName(), inEvent });
    }
    return esEvent;
  }
 
  /**
   * flag if composite key string is to be included
   * 
   * @return the compositeKey
   */
  public boolean isIncludeCollectionKey(){
    return includeCollectionKey;
  }

  /**
   * set flag if composite key string is to be included
   * 
   * @param compositeKey
   *          the compositeKey to set
   */
  public void setIncludeCollectionKey(boolean compositeKey){
    this.includeCollectionKey = compositeKey;
  }

}
