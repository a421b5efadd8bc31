/*
 * Pairs a policy with an optional schedule; a policy built without a schedule is not treated as an
 * aggregated event.
 */
package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.Schedule;

import java.io.Serializable;

public class ScheduledPolicyInfo implements Serializable {

  private static final long serialVersionUID = 1L;
  protected IPolicyInfo _policyInfo = null;
  protected Schedule _schedule = null;

  public ScheduledPolicyInfo(IPolicyInfo policyInfo) {
    _policyInfo = policyInfo;
  }

  public ScheduledPolicyInfo(IPolicyInfo policyInfo, Schedule schedule) {
    _policyInfo = policyInfo;
    _schedule = schedule;
  }

  /**
   * @return the schedule
   */
  public Schedule getSchedule() {
    return _schedule;
  }

  /**
   * @return the policyInfo
   */
  public IPolicyInfo getPolicyInfo() {
    return _policyInfo;
  }

  /**
   * True only when a non-null schedule was passed to the two-argument constructor.
   */
  public boolean isAggregatedEvent() {
    return _schedule != null;
  }
}
