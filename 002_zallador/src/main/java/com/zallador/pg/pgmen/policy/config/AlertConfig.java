package com.zallador.pg.pgmen.policy.config;

import java.io.Serializable;
import java.util.Objects;

/**
 * Class to hold alert configuration data.
 */

public class AlertConfig implements Serializable {

  /**
   * Fixed serial form version; changing it makes previously serialized alert configs unreadable.
   */
  private static final long serialVersionUID = 1L;

  protected String _alertMessage = null;
  protected int _interval = 0;
  protected AlertFrequencyType _frequency = null;


  /**
   * Sets the alert message to be sent if policy is violated.
   *
   * @param message String representing the message.
   */

  public void setAlertMessage(String message) {
    _alertMessage = message;
  }


  /**
   * Gets the alert message to be sent if policy is violated.
   *
   * @return String representing the message.
   */

  public String getAlertMessage() {
    return _alertMessage;
  }


  public int getInterval() {
    return _interval;
  }

  public void setInterval(int interval) {
    _interval = interval;
  }

  public AlertFrequencyType getFrequency() {
    return _frequency;
  }

  public void setFrequency(AlertFrequencyType frequency) {
    _frequency = frequency;
  }

  @Override
  public boolean equals(Object o) {
    // The message may be null on either side for this comparison. Frequency is an enum, so
    // == is enough.
    if(o instanceof AlertConfig) {
      return Objects.equals(((AlertConfig)o).getAlertMessage(), getAlertMessage()) && ((AlertConfig)o).getFrequency() == getFrequency()
          && ((AlertConfig)o).getInterval() == getInterval();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // A constant hash keeps the contract with equals for any field values. With assertions
    // enabled, this call throws AssertionError.
    assert false: "hashCode not designed";
    return 42; // any arbitrary constant will do
  }
}
