/*
 * Pairs a policy with an optional schedule.
 */
package com.zallador.pg.pgmen;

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

	public Schedule getSchedule() {
		return _schedule;
	}

	public IPolicyInfo getPolicyInfo() {
		return _policyInfo;
	}

	public boolean isAggregatedEvent() {
		// An event is aggregated only when a schedule is present. The one-argument constructor
		// leaves the schedule null, so it is not aggregated.
		return (_schedule != null);
	}
}
