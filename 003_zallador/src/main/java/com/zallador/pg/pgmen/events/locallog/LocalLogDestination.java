package com.zallador.pg.pgmen.events.locallog;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

/**
 * A destination that writes an event to the locallog
 * using a major log level, INFO. WARN or ERROR. <br />
 * It uses a generic LocalLogMessage instance, which is really
 * just a wrapper for a key and any run-time data. Formatters
 * are provided for LocalLog.
 * 
 * @see LocalLogTransactionFormatter
 * @see LocalLogMonitorFormatter
 * 
 */
public class LocalLogDestination extends EventSender {

  /** Bean name of this sender */
  public static final String BEAN_NAME = "LocalLogDestination";
  /** Logging resources bound to the local event log facility */
  PGLoggingResources        logRes    = new PGLoggingResources(LocalLogDestination.class,
                                                                 ILoggerProvider.LoggingFacility.EVENT_LOG_LOCAL);

  /**
   * Assigns the LocalLog type for this Event Destination.
   */
  public LocalLogDestination() {
    setDestinationConfigType(DestinationConfigType.LOCALLOG);
  }

  protected void onInit() throws Exception {
  }

  protected void onDestroy() throws Exception {
  }

  /**
   * Send a LocalLogMessage (wrapper for resource params) to the locallog
   * at the level the message carries.
   */
  protected void onSend(Serializable evtContent) throws PgMenException {
    if (evtContent == null) {
      // Null content is logged and rejected before any type check.
      LOG_RES.logger().error("0205.0302");
      throw new PgMenException("0205.0302", null, getBundleName(), CLASS_LOADER);
    }
    else if (!(evtContent instanceof LocalLogMessage)) {
      // The rejected content's class name is carried into both the log entry and the exception.
      Object[] params = new Object[] {
        evtContent.getClass().getName()
      };
      LOG_RES.logger().error("0205.0303", params);
      throw new PgMenException("0205.0303", params, getBundleName(), CLASS_LOADER);
    }
    else {
      LocalLogMessage msgDesc = (LocalLogMessage) evtContent;
      PGLogger _logger = logRes.logger();
      // The correlation id is set from the message on every send, before the level-specific write.
      _logger.setCorrelationID(msgDesc.getCorrelationID());
      // The level comes from the message rather than from this destination. Any value other than
      // WARN or ERROR is written at INFO.
      if (msgDesc.getLevel() == null) {
        _logger.info(msgDesc.getMessageKey(), msgDesc.getSubstitutionParameters());
        return;
      }
      switch (msgDesc.getLevel()) {
        case INFO:
          _logger.info(msgDesc.getMessageKey(), msgDesc.getSubstitutionParameters());
          break;
        case WARN:
          _logger.warn(msgDesc.getMessageKey(), msgDesc.getSubstitutionParameters());
          break;
        case ERROR:
          _logger.error(msgDesc.getMessageKey(), msgDesc.getSubstitutionParameters());
          break;
        default:
          _logger.info(msgDesc.getMessageKey(), msgDesc.getSubstitutionParameters());
          break;
      }
    }
  }

  @Override
  public boolean isActive() {
    // Always reports active, so this destination never opts out of sending.
    return true;
  }

  public void send(Serializable eventContent, String eventType) throws PgMenException {
    // eventType is ignored; content goes straight to onSend with its null and type checks.
    onSend(eventContent);
  }
}
