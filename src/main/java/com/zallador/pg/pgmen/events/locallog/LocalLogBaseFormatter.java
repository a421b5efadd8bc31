package com.zallador.pg.pgmen.events.locallog;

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

/**
 * Base class which provides common functionality shared by these formatters.
 */
public abstract class LocalLogBaseFormatter extends BaseEventFormatter {
   
   /**
    * Uses the default locale's date and time style for every event date string.
    */
   protected static final DateFormat DATE_FORMAT = DateFormat.getInstance();
   protected static final String UNK_LITERAL = "unknown";
   
   /**
    * The platform line separator, passed to message templates as a substitution parameter.
    */
   protected static final String NL = System.getProperty("line.separator"); 
   
   /**
    * Constructor.
    * 
    * @param inEventType   The event type.
    */
   protected LocalLogBaseFormatter(EventType inEventType) {
      super(DestinationConfigType.LOCALLOG, inEventType);
   }
   
   /**
    * Initialize the message holder with the message key and level.
    * 
    * @param inKey   Message key.
    * @param inLevel   Logging level.
    * @return   The message holder.
    */
   protected LocalLogMessage initMessage(String inKey, LogLevelType inLevel) {
      return new LocalLogMessage(inKey, inLevel);
   }
   
   /**
    * Extracts the log level from the destination configuration.
    * 
    * @param inCfg   The configuration.
    * @return   Log level held in the configuration.
    */
   protected static LogLevelType extractLevel(DestinationConfig inCfg) {
      // Returns null when the configuration is null or not a LocalLogConfig. LocalLogDestination
      // then logs at INFO.
      LogLevelType returnLevel = null;
      if (inCfg != null && (inCfg instanceof LocalLogConfig)) {
         LocalLogConfig logCfg = (LocalLogConfig)inCfg;
         returnLevel = logCfg.getLogLevel();
      }
      return returnLevel;
   }
   
   /**
    * Extract the formatted event date.
    * 
    * @param inEvent   The event.
    * @return   Date portion of the event, as a string.
    */
   protected String extractDate(DCEvent inEvent) {
      // An event without a timestamp is dated with the current time.
      Calendar tm = inEvent.getTimestamp();
      Date evtDate = (tm == null) ? new Date() : tm.getTime();
      synchronized (DATE_FORMAT) {
         return DATE_FORMAT.format(evtDate);
      }
   }
   
   /**
    * Normalize the string for log output.
    * 
    * @param inStr   String to format.
    * @return   The given string - or, literal for "unknown" if null or empty.
    */
   protected String normalizeForLog(String inStr) {
      // Null or zero-length input becomes "unknown". A whitespace-only string is not empty here,
      // so it comes back trimmed to "" instead.
      return nullOrEmpty(inStr) ? UNK_LITERAL : inStr.trim();
   }
   
   /**
    * Utility for a null or empty check.
    * 
    * @param inStr   Value to examine.
    * @return   True if value is null or empty.
    */
   protected boolean nullOrEmpty(String inStr) {
      return (inStr == null || inStr.length() == 0);
   }
}
