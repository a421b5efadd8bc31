package com.zallador.pg.pgmen.events.locallog;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.BaseEventFormatter;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.LocalLogConfig;
import com.zallador.pg.pgmen.policy.config.LogLevelType;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * All formatters that produce messages which are designed to be consumed by the
 * Properties LocalLog file should extend this class. Regardless of the
 * event type (
 * PGMonitorEvent, PGTransactionEvent), the formatter will construct a
 * message that will need a certain amount of common data: <br>
 * <li>A valid message key, which indicates the template used for the message;</li>
 * <li>Normalization of any string data. This is predominantly NULL checks and substituting a suitable value for a NULL or empty value, the literal <b>unknown</b>;</li>
 * <li>Assigning a log level, one of <b>INFO</b>, <b>WARN</b> or <b>ERROR</b>.;</li>
 * <li>Extracting and formatting date/time data from a timestamp.</li><br />
 * 
 * By making the LocalLog formatters extend this class, there will be
 * consistency on how message are constructed irrespective of what type of event
 * triggered the log message.<br />
 */
public abstract class LocalLogBaseFormatter extends BaseEventFormatter
{
  /**
   * DateFormat.getInstance() gives the default-locale SHORT date and SHORT time style, and each
   * formatter instance holds its own copy.
   */
  DateFormat DATE_FORMAT              = DateFormat.getInstance();
  protected static final String UNK_LITERAL  = "unknown";
  /**
   * The platform line separator is passed as a template parameter, so templates can break lines
   * without hard-coding a separator.
   */
  protected static final String NL           = System.getProperty("line.separator");

  protected LocalLogBaseFormatter(EventType inEventType) {
    super(DestinationConfigType.LOCALLOG, inEventType);
  }

  /**
   * Create a new instance of a locallog message to the specified logging level.
   * 
   * @param inKey The locallog message key to use.
   * @param inLevel The logging level, one of INFO, ERROR or WARN
   * @param correlationID correlationID to be inserted in the Log
   * @return
   */
  protected LocalLogMessage initMessage(String inKey, LogLevelType inLevel, String correlationID) {
    return new LocalLogMessage(inKey, inLevel, correlationID);
  }

  /**
   * LocalLog uses a logging level to determine the significance of the log. The
   * logging levels are INFO, WARN and ERROR. Logging levels are commonly used in
   * logging methods, e.g. <br>
   * <code>public void info(String message)</code><br />
   * <code>public void warn(String message)</code><br />
   * <code>public void error(String message)</code><br />
   * <br />
   * The level is taken from the LocalLog destination configuration; any other
   * configuration type yields no level.
   * 
   * @param inCfg
   * @return
   */
  protected static LogLevelType extractLevel(DestinationConfig inCfg) {
    // A null inCfg or any non-LocalLog config yields a null level, and that null is stored in the
    // message as-is.
    LogLevelType returnLevel = null;
    if (inCfg instanceof LocalLogConfig) {
      LocalLogConfig logCfg = (LocalLogConfig) inCfg;
      returnLevel = logCfg.getLogLevel();
    }
    return returnLevel;
  }

  /**
   * Every event will have been stamped with time that it occurred. Local log
   * simply formats the time into a human readable form, falling back to the
   * current time if the event carries no timestamp.
   * 
   * @param inEvent
   * @return
   */
  protected String extractDate(DCEvent inEvent) {
    Calendar tm = inEvent.getTimestamp();
    // An event with no timestamp is stamped with the time of formatting, not left blank.
    Date evtDate = (tm == null) ? new Date() : tm.getTime();
    return DATE_FORMAT.format(evtDate);
  }

  /**
   * Normalize strings for the log file.<br />
   * All NULL or empty values will be replaced with <b>unknown</b> whilst all other
   * strings will be trimmed of whitespace either side.
   * 
   * @param inStr
   * @return
   */
  protected String normalizeForLog(String inStr) {
    // Only null or zero-length input becomes "unknown". Whitespace-only input is trimmed to "", so
    // "   " logs as "" while "  abc " logs as "abc".
    return (nullOrEmpty(inStr)) ? UNK_LITERAL : inStr.trim();
  }

  /**
   * Simple null/empty string tests.
   * 
   * @param inStr
   * @return
   */
  protected boolean nullOrEmpty(String inStr) {
    // Whitespace is not treated as empty here.
    return (inStr == null || inStr.length() == 0);
  }

  /**
   * Both ids must be non-empty; for example correlation "c1" and session "s9" give "[c1:s9]". A
   * null sie or either id missing yields null.
   */
  protected String constructCorrelationID(ServiceInvokeEvent sie) {
    if (sie != null && StringUtils.isNotEmpty(sie.getCorrelationID())
            && StringUtils.isNotEmpty(sie.getSessionId())) {
      return "[" + sie.getCorrelationID() + ":" + sie.getSessionId() + "]";

    }
    else {
      return null;
    }
  }

}
