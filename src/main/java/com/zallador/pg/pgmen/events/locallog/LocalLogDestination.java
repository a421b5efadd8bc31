package com.zallador.pg.pgmen.events.locallog;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.LogLevelType;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.Serializable;

import org.apache.log4j.Level;

/**
 * Transport for writing to the webMethods product log. Content is a <code>LocalLogMessage</code> 
 * and the details for logging and substitution parameters are contained within.
 */
class LocalLogDestination extends EventSender {
   
   /**
    * Set only by onInit and cleared by onDestroy, so onSend needs onInit to have run first.
    */
   private WmJournalLogger _logger;
   
   /**
    * Constructor.
    */
   public LocalLogDestination() {
      setDestinationConfigType(DestinationConfigType.LOCALLOG);
   }
   
   /**
    * Actual send of the content. The content should be <code>LocalLogMessage</code>, and its
    * details are used to write to the product log.
    * 
    * @throws PgMenException for no content, or content that's not a <code>LocalLogMessage</code>.
    */
   @Override
   protected void onSend(Serializable evtContent)throws PgMenException {
      
      // Both kinds of bad content are logged before being thrown, so the failure shows in the log
      // even if the caller drops the exception.
      if (evtContent == null) {
         LOG_RES.logger().error("0205.0302");
         throw new PgMenException("0205.0302", null, BUNDLE_NAME, CLASS_LOADER);
      }
      if (!(evtContent instanceof LocalLogMessage)) {
         Object[] params = new Object[] {evtContent.getClass().getName()};
         LOG_RES.logger().error("0205.0303", params);
         throw new PgMenException("0205.0303", params, BUNDLE_NAME, CLASS_LOADER);
      }
      LocalLogMessage msgDesc = (LocalLogMessage)evtContent;     
      Level level = convertLevel(msgDesc);
      // The message key and its substitution parameters are passed to the logger unchanged. The
      // formatter that built the message decides their order.
      _logger.log(level, msgDesc.getMessageKey(), msgDesc.getSubstitutionParameters());
   }
   
   /**
    * Convert the given package level to Log4j level.
    * 
    * @param inDesc   Package message descriptor.
    * @return   Log4j equivalent to the level stored within the descriptor.
    */
   private static Level convertLevel(LocalLogMessage inDesc) {
      // INFO is the default. A null level, as from a configuration without one, or any other
      // LogLevelType value logs at INFO.
      Level returnLevel = Level.INFO;
      LogLevelType type = inDesc.getLevel();
      if (type == LogLevelType.ERROR) {
         returnLevel = Level.ERROR;
      } else if (type == LogLevelType.INFO) {
         returnLevel = Level.INFO;
      } else if (type == LogLevelType.WARN) {
         returnLevel = Level.WARN;
      }
      return returnLevel;
   }
   
   /**
    * Initialize the log writer and make this destination active.
    */
   @Override
   protected void onInit() throws Exception {
      // Writes go to the EVENT_LOG_LOCAL facility, not to the facility this class uses for its own
      // errors.
      PGLoggingResources logRes = new PGLoggingResources(LocalLogDestination.class, 
        PGLoggingResources.LoggingFacility.EVENT_LOG_LOCAL);
      setActive(true); 
      _logger = logRes.logger();
   }
   
   /**
    * Actual destroy; removes the reference to the log writer.
    */
   @Override
   protected void onDestroy() throws Exception {
      // After this there is no logger, so a send fails until onInit runs again.
      _logger = null;
   }
}
