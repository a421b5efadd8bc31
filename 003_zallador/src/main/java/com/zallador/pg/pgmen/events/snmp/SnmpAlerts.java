package com.zallador.pg.pgmen.events.snmp;

/**
 * Enum SnmpAlerts for the SNMP alerts.
 */
public enum SnmpAlerts {
	/** The transaction alert for each transaction event. */
	TRANSACTION_ALERT("GatewayTransactionAlert", 1, "Transaction Event"),
	
	/** The life cycle alert for each life cycle event. */
	LIFECYCLE_ALERT("GatewayLifecycleAlert", 2, "LifeCycleStatus"),
	
	/** The sla alert for each policy violation event. */
	SLA_ALERT("GatewayPolicyEnforcementAlert", 3, "Policy Violation Event"),
	
	/** The monitor alert for each monitoring event. */
	MONITOR_ALERT("GatewayMonitoringAlert", 4, "Monitoring Event"),
	
	/** The error alert for each error event. */
	ERROR_ALERT("GatewayErrorAlert", 5, "Error Event"),
	
	/** The performance data alert for performance data events. */
	PERF_DATA_ALERT("GatewayPerformanceDataReport", 99, "PerfData Event");

	/** The _pdu name. */
	private String _pduName = null;
	
	/** The _event name. */
	private String _eventName = null;
	
	/** The _id. */
	private int _id = -1;

	/**
	 * Instantiates a new snmp alerts.
	 *
	 * @param pduName the pdu name
	 * @param id the id
	 * @param eventName the event name
	 */
	private SnmpAlerts(String pduName, int id, String eventName) {
		// The id also forms the last arc of the OID, so changing it changes the OID that is sent.
		_pduName = pduName;
		_id = id;
		_eventName = eventName;
	}

	/**
	 * Gets the pdu name.
	 *
	 * @return the pdu name
	 */
	public String getPduName() {
		return _pduName;
	}

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public int getId() {
		return _id;
	}

	/**
	 * Gets the oid.
	 *
	 * @return the oid
	 */
	public String getOid() {
		// For example, ERROR_ALERT gives "1.3.6.1.4.1.1783.201.1.2.5" and PERF_DATA_ALERT ends in
		// ".99".
		return "1.3.6.1.4.1.1783.201.1.2." + _id;
	}

	/**
	 * Gets the event name.
	 *
	 * @return the event name
	 */
	public String getEventName() {
		return _eventName;
	}

}
