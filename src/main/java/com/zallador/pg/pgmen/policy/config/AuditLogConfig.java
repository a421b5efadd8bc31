package com.zallador.pg.pgmen.policy.config;

/**
 * Configuration item that describes what to export to the local audit log..
 */
public class AuditLogConfig extends DestinationConfig
{
  /**
   * Unique number
   */
  private static final long serialVersionUID = 1L;
  /**
   * Constructor
   */
  public AuditLogConfig()
  {
    // No payload or header flags are changed here.
    super(DestinationConfigType.LOCALAUDIT);
  }
}
