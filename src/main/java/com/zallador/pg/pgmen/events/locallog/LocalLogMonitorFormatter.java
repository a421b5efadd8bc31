package com.zallador.pg.pgmen.events.locallog;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.AlertType;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.MonitorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.LogLevelType;

import java.io.Serializable;

/**
 * Formatter for <code>MonitorEvent</code> events.
 */
public class LocalLogMonitorFormatter extends LocalLogBaseFormatter {
   
   /* PROGRAMMER NOTES:
    * 
    * There is one message template to handle all alert types.   
    */
   
   protected static final String MSG_KEY = "0001.0001";
   /**
    * Must equal the number of slots createMyParams fills. Adding a field means changing both this
    * count and the fill order.
    */
   protected static final int MY_PARAM_COUNT = 13;
   
   /**
    * Constructor that describes the type of event that's supported.
    */
   public LocalLogMonitorFormatter() {
      super(EventType.Monitor);
   }

   /**
    * Format this <code>MonitorEvent</code> for writing to the local product log.
    * 
    * @throws PgMenException if event is not compatible.
    */
   @Override
   public Serializable format(DCEvent inEvent, DestinationConfig inCfg)throws PgMenException {
      // Throws, after logging, for any event that is not a MonitorEvent.
      LocalLogMessage returnMessage = null;
      if (inEvent instanceof MonitorEvent) {
         // Resolve log level from the destination configuration. 
         LogLevelType level = extractLevel(inCfg);
         // A null level is allowed here. LocalLogDestination then logs at INFO.
         returnMessage = initMessage(MSG_KEY, level);
         MonitorEvent monEvent = (MonitorEvent)inEvent;
         String[] params = createMyParams(monEvent);
         returnMessage.setSubstitutionParameters(params);
      } else {
         Object[] params = new Object[] {getClass().getName(), inEvent.getClass().getName()};
         LOG_RES.logger().error("0205.0017", params);
         throw new PgMenException(BUNDLE_NAME, "0205.0017", params, CLASS_LOADER);
      }
      return returnMessage;
   }
   
   /**
    * Create parameters for this message.
    * 
    * @param inEvent   The MonitorEvent.
    * @return   Parameters suitable for this message.
    */
   private String[] createMyParams(MonitorEvent inEvent) {
      // Positions are fixed by the template: index 0 is the alert type and index 4 the line
      // separator.
      String[] returnParams = new String[MY_PARAM_COUNT];
      int ndx = 0;
      returnParams[ndx++] = extractType(inEvent);
      // Service name, version and alert source pass through as they are and may be null. The later
      // fields go through normalizeForLog, which turns null or empty values into "unknown".
      returnParams[ndx++] = inEvent.getServiceName();
      returnParams[ndx++] = inEvent.getServiceVersion();
      returnParams[ndx++] = extractDate(inEvent);
      returnParams[ndx++] = NL;
      returnParams[ndx++] = inEvent.getAlertSource();
      returnParams[ndx++] = normalizeForLog(inEvent.getDescription());
      returnParams[ndx++] = normalizeForLog(inEvent.getConsumerName());
      returnParams[ndx++] = normalizeForLog(inEvent.getConsumerIP());
      returnParams[ndx++] = normalizeForLog(inEvent.getMonitoredAttribute());
      returnParams[ndx++] = normalizeForLog(inEvent.getOperationName());
      returnParams[ndx++] = normalizeForLog(inEvent.getTargetEPR());
      returnParams[ndx++] = normalizeForLog(inEvent.getConsumerId());
      return returnParams;
   }
   
   /**
    * Returns a descriptive string for the type of event.
    * 
    * @param inEvent   Monitor event.
    * @return   String representing alert type, formatted - or, the literal "unknown".
    */
   private String extractType(MonitorEvent inEvent) {
      // A null alert type gives "unknown". Only the Sla type's text is upper-cased.
      String returnStr = UNK_LITERAL;
      AlertType type = inEvent.getAlertType();
      if (type != null) {
         returnStr = type.toString();
         if (type == AlertType.Sla) {
            returnStr = returnStr.toUpperCase();
         }
      }
      return returnStr;
   }
}
