package com.zallador.pg.pgmen.events.locallog;

import com.zallador.pg.pgmen.policy.config.LogLevelType;

import java.io.Serializable;

/**
 * Holder for a local log message, indicating the message key and its parameters.
 * Used internally for formatters and the LocalLog destination. 
 */
public class LocalLogMessage implements Serializable {
   
   /**
    * Instances travel as Serializable event content from a formatter to LocalLogDestination.
    */
   private static final long serialVersionUID = 1L;
   
   private String messageKey;
   /**
    * Null until setSubstitutionParameters is called.
    */
   private String[] params;
   private LogLevelType level;
   
   /**
    * Constructor.
    * 
    * @param inKey   Message key.
    * @param inLevel   WM product log level for the message being sent.
    */
   public LocalLogMessage(String inKey, LogLevelType inLevel) {
      messageKey = inKey;
      level = inLevel;
   }
   
   /**
    * @return   String representing the message key.
    */
   public String getMessageKey() {
      return messageKey;
   }
   
   /**
    * @return   Substitution parameters for the message (if and only if any).
    */
   public String[] getSubstitutionParameters() {
      // Returns the stored array itself, not a copy, so changes made by the caller show through.
      return params;
   }
   
   /**
    * Store the substitution parameters for the message.
    * 
    * @param inParams   Substitution parameters, suitable for {@code eventLog.logger().xxxx}
    */
   public void setSubstitutionParameters(String[] inParams) {
      // Stores the given array without copying. Its order must match the placeholders of the
      // message key.
      params = inParams;
   }
   
   /**
    * @return   The level for this message, in PG terms.
    */
   public LogLevelType getLevel() {
      return level;
   }
}
