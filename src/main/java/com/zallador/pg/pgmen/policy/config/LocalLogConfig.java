package com.zallador.pg.pgmen.policy.config;

/**
 * LocalLogConfig configuration item that describes configurable items
 * required for local logging.
 *
 */
public class LocalLogConfig extends DestinationConfig
{
  /** Unique number */
  private static final long serialVersionUID = 1L;
  /** Logging level*/
  protected LogLevelType _logLevel = null;
  /**
   * Constructor.
   */
  public LocalLogConfig() 
  {
    // _logLevel stays null until setLogLevel is called.
    super(DestinationConfigType.LOCALLOG);
  }
  /**
   * Returns the log level
   * @return _logLevel level
   */
  public LogLevelType getLogLevel()
  {
    // Returns null when no level has been set.
    return _logLevel;
  }
  /**
   * Sets the logging level.
   * @param logLevel
   */
  public void setLogLevel(LogLevelType logLevel)
  {
    this._logLevel = logLevel;
  }
}
