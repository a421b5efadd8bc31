package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.events.EventType;

import java.io.Serializable;

public class PerformancePolicyInfo extends PolicyInfo implements Serializable, AlertedPolicyInfo {

	protected AlertConfig _alertCfg = null;

	private static final long serialVersionUID = 1L;
	
	/**
	 * Instantiates a new performance policy info.
	 *
	 * @param policyName policy name
	 * @param serviceName service name
	 * @param policyType policy type
	 */
	public PerformancePolicyInfo(String policyName, String serviceName, PolicyType policyType) {
		super(policyName, serviceName, policyType);
		// Default scope for this type of policy is the collection key
		setScope( PolicyScope.CollectionKey );
	}

	@Override
	public boolean evaluatePolicyImmediately() {
		// Performance policies are based on the reporting interval 
		//			so evaluation is deferred until the reporting interval is completed
		return false;
	}

	/**
	 * Alert settings are fixed for performance policies, and any attempt to replace them throws
	 * UnsupportedOperationException.
	 */
	@Override
	public void setAlertConfig(AlertConfig config) {
		throw new UnsupportedOperationException();		
	}

	@Override
	public AlertConfig getAlertConfig() {
		// Built lazily on the first call, so the report interval is read from PgMenConfiguration
		// only then. If it returns 60 at that moment, the alert keeps 60 even after the setting
		// changes.
		if ( _alertCfg == null ) {
			_alertCfg = new AlertConfig();  
			
			// Report at the tail end of each interval
			int interval = PgMenConfiguration.inst().getReportInterval();
			_alertCfg.setInterval(interval);
			_alertCfg.setFrequency( AlertFrequencyType.ONCE);
			// No alert message is needed when processing performance data
			_alertCfg.setAlertMessage( "" );
		}
		
		return _alertCfg;
	}

	@Override
	public boolean isEventTypeSupported( EventType type ){
		// Only PerformanceData types are supported for performance policies
		return type == EventType.PerformanceData;
	}

	/**
	 * Instantiates a new performance policy info whose alerts come at the given interval
	 * instead of the configured report interval.
	 *
	 * @param policyName policy name
	 * @param serviceName service name
	 * @param policyType policy type
	 * @param alertInterval the alert interval
	 */
	public PerformancePolicyInfo(String policyName, String serviceName, PolicyType policyType, int alertInterval) {
		this(policyName, serviceName, policyType);
		_alertCfg = new AlertConfig();
		_alertCfg.setInterval(alertInterval);
		_alertCfg.setFrequency(AlertFrequencyType.ONCE);
		_alertCfg.setAlertMessage("");
	}
}
