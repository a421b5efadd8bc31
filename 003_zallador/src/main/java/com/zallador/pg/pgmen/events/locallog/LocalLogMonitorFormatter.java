package com.zallador.pg.pgmen.events.locallog;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.AlertType;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGMonitorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.LogLevelType;

import java.io.Serializable;

/**
 * PGMonitorEvent formatter for local log files.
 * Local log has a fixed number of parameters that it expects for each resource
 * bundle entry, given by MY_PARAM_COUNT. This formatter uses the interfaces
 * available to the PGMonitorEvent class to retrieve the data. For many string
 * types, the normalizeForLog method will assign "unknown" if the value is not
 * set which helps when the resource entry is defining tables etc.
 * 
 * @see PGMonitorEvent
 */
public class LocalLogMonitorFormatter extends LocalLogBaseFormatter {
  /** Key used in the properties resource file for monitor events */
  protected static final String MSG_KEY      = "0900.0001";

  /** Template has this # of substitution parameters */
  protected static final int MY_PARAM_COUNT = 13;

  /**
   * The formatter is bound to the monitor event type at construction time.
   */
  public LocalLogMonitorFormatter() {
    super(EventType.Monitor);
  }

  /**
   * Converts a {@link PGMonitorEvent} into a {@link LocalLogMessage} for the
   * {@link LocalLogDestination}. Any other event type is logged and rejected
   * with a {@link PgMenException}.
   */
  public Serializable format(Event inEvent, DestinationConfig inCfg) throws PgMenException {
    LocalLogMessage returnMessage = null;
    // Any event that is not a PGMonitorEvent falls through to the logged error and exception
    // below.
    if ((Object) inEvent instanceof PGMonitorEvent) {
      PGMonitorEvent monEvent = (PGMonitorEvent) (Object) inEvent;
      LogLevelType level = extractLevel(inCfg);
      String messageKey = MSG_KEY;
      returnMessage = initMessage(messageKey, level, constructCorrelationID(monEvent.getServiceInvokeEvent()));
      // The array size must equal the number of slots filled in createMyParams and the
      // placeholders in template 0900.0001. One extra assignment overflows the array, and one
      // fewer leaves a null slot.
      String[] params = new String[MY_PARAM_COUNT];
      createMyParams(params, monEvent);
      returnMessage.setSubstitutionParameters(params);
      return returnMessage;
    }
    /**
     * The event type that was passed in doesn't match what this formatter is
     * bound to format.
     */
    Object[] params = new Object[] { ((Object) this).getClass().getName(),
      ((Object) inEvent).getClass().getName() };
    // The mismatch is logged before the exception so it appears in the log even if the caller
    // drops the exception.
    LOG_RES.logger().error("0205.0017", params);
    throw new PgMenException(getBundleName(), "0205.0017", params,
        CLASS_LOADER);
  }

  /**
   * Make sure the parameters match exactly the number of substitution
   * parameters in the template. This is a recommended practice because it helps when
   * verifying the integrity of the template and being able to verify that all
   * parameters are set.
   * 
   * @param returnParams
   * @param inEvent
   */
  private void createMyParams(String[] returnParams, PGMonitorEvent inEvent) {
    int ndx = 0;
    // Slot order is the template's parameter order, so reordering these lines reorders the logged
    // fields.
    returnParams[ndx++] = extractType(inEvent);
    returnParams[ndx++] = inEvent.getApiName();
    returnParams[ndx++] = inEvent.getApiVersion();
    returnParams[ndx++] = extractDate(inEvent);
    // Slot 4 is the line break that follows the date in the template.
    returnParams[ndx++] = NL;
    // The first six slots are passed as they are and may be null. From here on, each value becomes
    // "unknown" when null or empty.
    returnParams[ndx++] = inEvent.getAlertSource();
    returnParams[ndx++] = normalizeForLog(inEvent.getDescription());
    returnParams[ndx++] = normalizeForLog(inEvent.getApplicationName());
    returnParams[ndx++] = normalizeForLog(inEvent.getApplicationIP());
    returnParams[ndx++] = normalizeForLog(inEvent.getMonitoredAttribute());
    returnParams[ndx++] = normalizeForLog(inEvent.getOperationName());
    returnParams[ndx++] = normalizeForLog(inEvent.getTargetEPR());
    returnParams[ndx++] = normalizeForLog(inEvent.getApplicationId());    
  }

  /**
   * A NULL value for the AlertType will be replaced with the "unknown" literal;
   * SLA is converted to all caps, other types are stored as they are.
   */
  private String extractType(PGMonitorEvent inEvent) {
    String returnStr = UNK_LITERAL;
    AlertType type = inEvent.getAlertType();
    if (type != null) {
      returnStr = type.toString();
      // Only Sla has its toString() upper-cased, for example "Sla" becomes "SLA". Other types keep
      // their toString() text.
      if (type == AlertType.Sla) {
        returnStr = returnStr.toUpperCase();
      }
    }
    return returnStr;
  }

}
