/*
 * Destination config of type CUSTOM that carries an array of policy action ids; its payload and
 * header settings stay unset, so the getters report NONE.
 */
package com.zallador.pg.pgmen.policy.config;

/**
 * Class to represent custom destinationConfiguration
 *
 */
public class CustomDestinationConfig extends DestinationConfig {

  private static final long serialVersionUID = 1L;
  protected String[] policyActionIds = null;

  public CustomDestinationConfig() {
    super(DestinationConfigType.CUSTOM);
  }

  public CustomDestinationConfig(String[] policyActionIds) {
    this();
    setPolicyActionIds(policyActionIds);
  }

  public String[] getPolicyActionIds() {
    return policyActionIds;
  }

  /**
   * Final, so the constructor's call cannot reach a subclass override.
   */
  public final void setPolicyActionIds(String[] policyActionIds) {
    this.policyActionIds = policyActionIds;
  }

}
