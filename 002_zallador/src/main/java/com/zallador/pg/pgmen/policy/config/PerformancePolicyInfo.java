/*
 * Performance policy that handles only PerformanceData events, is never evaluated immediately, and
 * is set to CollectionKey scope at construction. Its alert config is built on first read from the
 * interval passed to the constructor and cannot be replaced through the setter.
 */
package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.EventPolicyInfo;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.events.EventType;

import java.io.Serializable;

public class PerformancePolicyInfo extends EventPolicyInfo implements Serializable, AlertedPolicyInfo {

  protected AlertConfig _alertCfg   = null;
  protected int alertInterval = 3;
  private static final long serialVersionUID = 1L;

  public PerformancePolicyInfo(String policyName, String serviceName, PolicyType policyType, int alertInterval) {
    super(policyName, serviceName, policyType);
    this.alertInterval = alertInterval;
    this.setScope(PolicyScope.CollectionKey);
  }

  @Override
  public boolean evaluatePolicyImmediately() {
    return false;
  }

  @Override
  public void setAlertConfig(AlertConfig config) {
    throw new UnsupportedOperationException();
  }

  @Override
  public AlertConfig getAlertConfig() {
    if (_alertCfg == null) {
      _alertCfg = new AlertConfig();
      _alertCfg.setInterval(alertInterval);
      _alertCfg.setFrequency(AlertFrequencyType.ONCE);
      _alertCfg.setAlertMessage("");
    }
    return _alertCfg;
  }

  @Override
  public boolean isEventTypeSupported(EventType type) {
    return type == EventType.PerformanceData;
  }
}
