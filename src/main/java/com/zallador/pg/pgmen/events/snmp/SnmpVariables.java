/*
 * Defines the SNMP variables a trap can carry, each with a PDU name, a numeric id, a dotted OID
 * string and the data type used when writing the value to a receiver. Most constants give only an
 * id, which is appended to a fixed prefix to form the OID; the rest give a full OID, and their id
 * is read back from its last component.
 */
package com.zallador.pg.pgmen.events.snmp;

public enum SnmpVariables {
  /**
   * Ids 1 to 20 and 25 map one-to-one onto OIDs ending in that id, e.g. CONTRACT_NAME (id 1) gets
   * "1.3.6.1.4.1.1783.201.1.1.1".
   */
  CONTRACT_NAME("MediatorContractName", 1, VariableTypes.OctetString), TARGET_NAME("MediatorTargetName", 2,
      VariableTypes.OctetString), TRANSACTION_DATE("MediatorTransactionDate", 3, VariableTypes.OctetString), CONSUMER(
      "MediatorConsumer", 4, VariableTypes.OctetString), REQUEST_STATUS("MediatorRequestStatus", 5,
      VariableTypes.OctetString), RESPONSE_PAYLOAD("MediatorResponsePayload", 6, VariableTypes.OctetString), REQUEST_PAYLOAD(
      "MediatorRequestPayload", 7, VariableTypes.OctetString), PROVIDER_ROUNDTRIP_TIME("MediatorProviderRoundTripTime", 8,
      VariableTypes.Integer), TOTAL_ROUNDTRIP_TIME("MediatorTotalRoundTripTime", 9, VariableTypes.OctetString), CONTRACT_URL(
      "MediatorContractURL", 10, VariableTypes.OctetString), LIFECYCLE_ALERT_DESC("MediatorLifecycleAlertDescription", 11,
      VariableTypes.OctetString), RUNTIME_ALERT_SOURCE("MediatorRuntimeAlertSource", 12, VariableTypes.OctetString), LIFECYCLE_STATUS(
      "MediatorLifecycleStatus", 13, VariableTypes.OctetString), RUNTIME_ALERT_TYPE("MediatorRuntimeAlertType", 14,
      VariableTypes.OctetString), RUNTIME_ALERT_DESC("MediatorRuntimeAlertDescription", 15, VariableTypes.OctetString), RUNTIME_SESSION(
      "MediatorRuntimeSession", 16, VariableTypes.OctetString), CONSUMER_IP("MediatorConsumerIP", 17,
      VariableTypes.OctetString), MONITORED_ATTRIBUTE("MediatorMonitoredAttribute", 18, VariableTypes.OctetString), RUNTIME_ERROR_SOURCE(
      "MediatorRuntimeErrorSource", 19, VariableTypes.OctetString), RUNTIME_ERROR_DESC(
      "MediatorRuntimeErrorDescription", 20, VariableTypes.OctetString), SERVICE_VERSION("MediatorAPIVersion", 25,
      VariableTypes.OctetString), 

  /**
   * These use the full-OID constructor, so the id comes from the last component:
   * "1.3.6.1.2.1.1.3.0" yields 0, as does "1.3.6.1.6.3.1.1.4.1.0".
   */
  SYS_UP_TIME_INSTANCE("sysUpTimeInstance", "1.3.6.1.2.1.1.3.0", VariableTypes.Long), 
  SNMP_TRAP_OID("snmpTrapOID", "1.3.6.1.6.3.1.1.4.1.0", VariableTypes.Oid), 

  /**
   * Ids 900 to 903 use the same prefix as the ids below 100.
   */
  CLUSTER_MEMBER("MediatorContractName", 900, VariableTypes.OctetString), CYCLE_TICK("IntervalManagerCycleTick",
      901, VariableTypes.Integer), SERVICE_NAME("ServiceName", 902, VariableTypes.OctetString), RUNTIME_POLICY_NAME(
      "PolicyName", 903, VariableTypes.OctetString), 
      
      /**
       * Declared after the 900 range, so ordinal order here is not id order.
       */
      OPERATION_NAME("MediatorOperationName", 21, VariableTypes.OctetString),
      NATIVE_ENDPOINT("MediatorNativeEndpoint", 22, VariableTypes.OctetString),
      CONSUMER_ID("MediatorConsumerId", 23, VariableTypes.OctetString),
      PARTNER_ID("MediatorPartnerId", 24, VariableTypes.OctetString)
      
  ;


  private String _pduName = null;
  /**
   * Stays -1 only when a full OID has no '.' after its first character.
   */
  private int _id = -1;
  private String _oid = null;
  private VariableTypes _dataType = null;

  /**
   * The OID is the fixed prefix plus the id.
   */
  private SnmpVariables(String pduName, int id, VariableTypes dataType) {
    _id = id;

    // set the oid name
    _oid = "1.3.6.1.4.1.1783.201.1.1." + id;

    // set the pdu name
    _pduName = pduName;

    // set the data type for writing to receiver
    _dataType = dataType;
  }

  /**
   * Integer.parseInt throws NumberFormatException if the last OID component is not a number.
   */
  private SnmpVariables(String pduName, String oid, VariableTypes dataType) {
    // set the oid name
    _oid = oid;

    // take the id from the last component of the oid
    int pos = oid.lastIndexOf('.');
    // The pos > 0 check skips an OID with no dot, or whose only dot is its first character.
    if (pos > 0) {
      _id = Integer.parseInt(oid.substring(pos + 1));
    } // if

    // set the pdu name
    _pduName = pduName;

    // set the data type for writing to receiver
    _dataType = dataType;
  }

  public int getId() {
    return _id;
  }

  public String getOid() {
    return _oid;
  }

  public String getPduName() {
    return _pduName;
  }

  public VariableTypes getDataType() {
    return _dataType;
  }
}
