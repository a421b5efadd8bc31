package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.events.EventType;

import java.io.Serializable;

/**
 * Policy info for log policies. It accepts every event type except Monitor and PerformanceData,
 * and it never defers evaluation.
 */
public class LogPolicyInfo extends PolicyInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	protected LogFrequencyType _frequency = null;
	
	/**
	 * Instantiates a new log policy info.
	 *
	 * @param policyName policy name
	 * @param serviceName service name
	 * @param policyType policy type
	 */
	public LogPolicyInfo(String policyName, String serviceName, PolicyType policyType) {
		super(policyName, serviceName, policyType);
	}
	
	public void setFrequency(LogFrequencyType frequency) {
		this._frequency = frequency;
	}
	
	public LogFrequencyType getFrequency() {
		return this._frequency;
	}

	/**
	 * Always true, the opposite of PerformancePolicyInfo, which always waits for the reporting
	 * interval to complete.
	 */
	@Override
	public boolean evaluatePolicyImmediately() {
		// For log policies, always process the policy immediately
		return true;
	}
	
    @Override
    public boolean isEventTypeSupported( EventType type ){
        // Monitor and PerformanceData types are not supported for log policies
        if( type == EventType.Monitor ) {
            return false;
        }
        if( type == EventType.PerformanceData ) {
            return false;
        }
        return true;
    }
}
