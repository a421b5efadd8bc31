/*
 * Lists the variable bindings carried in SNMP traps, each with a PDU name, a numeric id, a dotted
 * OID string and a value type. Most constants give an id and get an OID under a fixed prefix,
 * while the two standard SNMP objects give a full OID and derive their id from it. Declaration
 * order does not follow id order, so code relying on ordinal() would not match the ids.
 */
package com.zallador.pg.pgmen.events.snmp;

public enum SnmpVariables {

	/**
	 * Constants whose second argument is a string use the full-OID constructor; the 900 to 903 ids
	 * lie outside the 1 to 39 range of the other prefixed entries.
	 */
	CONTRACT_NAME("MediatorContractName", 1, VariableTypes.OctetString), TARGET_NAME(
			"MediatorTargetName", 2, VariableTypes.OctetString), TRANSACTION_DATE(
			"MediatorTransactionDate", 3, VariableTypes.OctetString), CONSUMER(
			"MediatorConsumer", 4, VariableTypes.OctetString), REQUEST_STATUS(
			"MediatorRequestStatus", 5, VariableTypes.OctetString), RESPONSE_PAYLOAD(
			"MediatorResponsePayload", 6, VariableTypes.OctetString), REQUEST_PAYLOAD(
			"MediatorRequestPayload", 7, VariableTypes.OctetString), PROVIDER_ROUNDTRIP_TIME(
			"MediatorProviderRoundTripTime", 8, VariableTypes.Integer), TOTAL_ROUNDTRIP_TIME(
			"MediatorTotalRoundTripTime", 9, VariableTypes.OctetString), CONTRACT_URL(
			"MediatorContractURL", 10, VariableTypes.OctetString), LIFECYCLE_ALERT_DESC(
			"MediatorLifecycleAlertDescription", 11, VariableTypes.OctetString), RUNTIME_ALERT_SOURCE(
			"MediatorRuntimeAlertSource", 12, VariableTypes.OctetString), LIFECYCLE_STATUS(
			"MediatorLifecycleStatus", 13, VariableTypes.OctetString), RUNTIME_ALERT_TYPE(
			"MediatorRuntimeAlertType", 14, VariableTypes.OctetString), RUNTIME_ALERT_DESC(
			"MediatorRuntimeAlertDescription", 15, VariableTypes.OctetString), RUNTIME_SESSION(
			"MediatorRuntimeSession", 16, VariableTypes.OctetString), CONSUMER_IP(
			"MediatorConsumerIP", 17, VariableTypes.OctetString), MONITORED_ATTRIBUTE(
			"MediatorMonitoredAttribute", 18, VariableTypes.OctetString), RUNTIME_ERROR_SOURCE(
			"MediatorRuntimeErrorSource", 19, VariableTypes.OctetString), RUNTIME_ERROR_DESC(
			"MediatorRuntimeErrorDescription", 20, VariableTypes.OctetString), SERVICE_VERSION(
			"MediatorAPIVersion", 25, VariableTypes.OctetString), SYS_UP_TIME_INSTANCE(
			"sysUpTimeInstance", "1.3.6.1.2.1.1.3.0", VariableTypes.Long), SNMP_TRAP_OID(
			"snmpTrapOID", "1.3.6.1.6.3.1.1.4.1.0", VariableTypes.Oid), CLUSTER_MEMBER(
			"MediatorContractName", 900, VariableTypes.OctetString), CYCLE_TICK(
			"IntervalManagerCycleTick", 901, VariableTypes.Integer), SERVICE_NAME(
			"ServiceName", 902, VariableTypes.OctetString), RUNTIME_POLICY_NAME(
			"PolicyName", 903, VariableTypes.OctetString), OPERATION_NAME(
			"MediatorOperationName", 21, VariableTypes.OctetString), NATIVE_ENDPOINT(
			"MediatorNativeEndpoint", 22, VariableTypes.OctetString), CONSUMER_ID(
			"MediatorConsumerId", 23, VariableTypes.OctetString), PARTNER_ID(
			"MediatorPartnerId", 24, VariableTypes.OctetString), QUERY_PARAMS(
			"queryParameters", 26, VariableTypes.OctetString), RESPONSE_HEADERS(
			"responseHeaders", 27, VariableTypes.OctetString), CORRELATIONID(
			"correlationID", 28, VariableTypes.OctetString), ERROR_ORIGIN(
			"errorOrigin", 29, VariableTypes.OctetString), CUSTOM_FIELDS(
			"customFields", 30, VariableTypes.OctetString), REQUEST_HEADERS(
			"requestHeaders", 31, VariableTypes.OctetString), NATIVE_REQUEST_HEADERS(
			"nativeRequestHeaders", 32, VariableTypes.OctetString), NATIVE_REQUEST_PAYLOAD(
			"nativeRequestPayload", 33, VariableTypes.OctetString), NATIVE_RESPONSE_HEADERS(
			"nativeResponseHeaders", 34, VariableTypes.OctetString), NATIVE_RESPONSE_PAYLOAD(
			"nativeResponsePayload", 35, VariableTypes.OctetString), NATIVE_HTTP_METHOD(
			"nativeHttpMethod", 36, VariableTypes.OctetString), NATIVE_URL(
			"nativeURL", 37, VariableTypes.OctetString), EXTERNAL_CALLS(
			"externalCalls", 38, VariableTypes.OctetString), SOURCE_GATEWAY_NODE(
			"sourceGatewayNode", 39, VariableTypes.OctetString);

	private String _pduName = null;
	/**
	 * Stays -1 only when a full OID has no dot after its first character.
	 */
	private int _id = -1;
	private String _oid = null;
	private VariableTypes _dataType = null;

	/**
	 * Appends the id as the last arc of a fixed prefix, for example CONTRACT_URL with id 10 gets
	 * "1.3.6.1.4.1.1783.201.1.1.10".
	 */
	private SnmpVariables(String pduName, int id, VariableTypes dataType) {
		_id = id;
		_oid = "1.3.6.1.4.1.1783.201.1.1." + id;
		_pduName = pduName;
		_dataType = dataType;
	}

	/**
	 * Keeps the OID as given and parses the digits after the last dot as the id. For example,
	 * "1.3.6.1.2.1.1.3.0" gives 0, so SYS_UP_TIME_INSTANCE and SNMP_TRAP_OID both have id 0. A
	 * non-numeric last arc would throw while the enum loads.
	 */
	private SnmpVariables(String pduName, String oid, VariableTypes dataType) {
		_oid = oid;
		// set id from last "." in OID
		int pos;
		if ((pos = oid.lastIndexOf('.')) > 0) {
			_id = Integer.parseInt(oid.substring(pos + 1));
		}
		_pduName = pduName;
		_dataType = dataType;
	}

	public int getId() {
		return this._id;
	}

	/**
	 * Never null, since both constructors set it.
	 */
	public String getOid() {
		return this._oid;
	}

	public String getPduName() {
		return this._pduName;
	}

	public VariableTypes getDataType() {
		return _dataType;
	}
}
