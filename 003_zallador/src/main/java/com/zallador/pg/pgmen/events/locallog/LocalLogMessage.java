package com.zallador.pg.pgmen.events.locallog;

import com.zallador.pg.pgmen.policy.config.LogLevelType;

import java.io.Serializable;

/**
 * This wrapper allows a resource bundle key and any substitution parameters
 * needed to be passed together with the message logging level, one of INFO, ERROR
 * or WARN. <br>
 * The {@link LocalLogDestination} will know how to process this message and include it
 * into the LocalLog.
 * 
 */
public class LocalLogMessage implements Serializable {

  /**
   * A fixed id keeps the serialized form stable across changes to this class.
   */
  private static final long serialVersionUID = 1L;

  /** The key of the resource bundle to log */
  private String            messageKey;
  /** Any substitution parameters needed for the resource bundle */
  private String[]          params;
  /** One of INFO, WARN or ERROR */
  private LogLevelType      level;
  /**
   * correlationID
   */
  private String correlationID;

  /**
   * Constructor requires an {@link LogLevelType} and a resource key specific to
   * the event that is set by this Event. The parameter data can
   * be assigned at a later time.
   * 
   * @param inKey key of resource bundle entry
   * @param inLevel INFO, WARN or ERROR
   * @param _correlationID correlationID to be inserted in the Log
   */
  public LocalLogMessage(String inKey, LogLevelType inLevel, String _correlationID) {
    // Parameters stay null until setSubstitutionParameters is called.
    messageKey = inKey;
    level = inLevel;
    correlationID = _correlationID;
  }

  /** Retrieve the resource entry key */
  public String getMessageKey() {
    return messageKey;
  }

  /** Retrieve the parameters to satisfy the resource entry */
  public String[] getSubstitutionParameters() {
    // Returns the stored array itself, so changes made through it alter this message.
    return params;
  }

  /** Set the parameters to satisfy the resource entry. */
  public void setSubstitutionParameters(String[] inParams) {
    // Keeps the caller's array reference rather than a copy.
    params = inParams;
  }

  /**
   * Get the INFO, WARN or ERROR command that was used to describe the contents
   * of this event.
   */
  public LogLevelType getLevel() {
    return level;
  }

  /**
   * getter metohd for correlationID
   * @return
   */
  public String getCorrelationID() {
    return correlationID;
  }
}
