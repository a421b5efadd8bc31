/*
 * Enumerates the alert kinds sent as SNMP traps, each pairing a PDU name, a numeric id and a
 * readable event name; the trap OID is derived from the id.
 */
package com.zallador.pg.pgmen.events.snmp;

/**
 * Represents the different types of alerts that the Mediator might send out
 */
public enum SnmpAlerts {
  TRANSACTION_ALERT("MediatorTransactionAlert", 1, "Transaction Event"), LIFECYCLE_ALERT(
      "MediatorLifecycleAlert", 2, "LifeCycleStatus"), SLA_ALERT("MediatorPolicyEnforcementAlert",
      3, "Policy Violation Event"), MONITOR_ALERT("MediatorMonitoringAlert", 4,
      "Monitoring Event"), ERROR_ALERT("MediatorErrorAlert", 5, "Error Event"), PERF_DATA_ALERT(
      "MediatorPerformanceDataReport", 99, "PerfData Event");

  private String _pduName = null;
  private String _eventName = null;
  private int _id = -1;


  private SnmpAlerts(String pduName, int id, String eventName) {
    this._pduName = pduName;
    this._id = id;
    this._eventName = eventName;
  }


  public String getPduName() {
    return _pduName;
  }


  public int getId() {
    return _id;
  }


  /**
   * Appends the id to a fixed prefix, so SLA_ALERT with id 3 yields the prefix followed by ".3"
   * and PERF_DATA_ALERT ends in ".99".
   */
  public String getOid() {
    return "1.3.6.1.4.1.1783.201.1.2." + _id;
  }


  public String getEventName() {
    return _eventName;
  }
}
