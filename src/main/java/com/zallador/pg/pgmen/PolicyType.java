package com.zallador.pg.pgmen;

import java.io.Serializable;

/**
 * Enum to indicate the type of policy
 *
 */
public enum PolicyType implements Serializable {
	/**
	 * The flag feeds isAggregatePolicy(); Transaction is the only non-aggregate type.
	 */
	PerformanceData(true),
	/** Transactional policies such as log event-based */
	Transaction(false),
	/** Aggregate policies such as throttling event-based policy */
	SlaAlert(true),
	MonitorAlert(true);


	PolicyType(boolean aggFlag) {
		_aggFlag = aggFlag;
	};
	
	private boolean _aggFlag = false;
	public boolean isAggregatePolicy() {
		return _aggFlag;
	}
}
