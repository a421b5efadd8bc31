/*
 * Holds shared string constants for the JDBC event formatters and publishers: configuration
 * property names, event field keys, metric keys, message header names, an endpoint address and
 * audit log field names. JdbcBaseFormatter implements this interface, so its subclasses use the
 * constants unqualified, as JDBCGatewayAuditlogFormatter does with the AUDIT_ names and
 * KEY_EVENT_CREATE_TS. Each value is the exact name written or looked up, so changing a value
 * changes which property or field is used.
 */
package com.zallador.pg.pgmen.events.jdbc;

/**
 * 
 * Constants used for JDBC events formatters and publishers
 *
 */
public interface JDBCEventConstants 
{
	// config property names
	public static final String REPORT_INTERVAL = "pg.nerv.PgMenConfiguration.reportInterval";
	/**
	 * Like REPORT_INTERVAL, each of these is the name of a setting rather than its value, and all
	 * of them share one dotted prefix.
	 */
	public static final String PERF_ENBLD = "pg.nerv.PgMenConfiguration.perfDataEnabled";
	public static final String LC_EVT_PUB = "pg.nerv.PgMenConfiguration.publishLifeCycleEvents";
	public static final String ERR_EVT_PUB = "pg.nerv.PgMenConfiguration.publishErrorEvents";
	public static final String PV_EVT_PUB = "pg.nerv.PgMenConfiguration.publishPolicyViolationEvents";
	public static final String EMIT_TO_DEFAULT_NERV_ENDPOINT = "pg.nerv.PgMenConfiguration.emitToDefaultEndpoint";
	public static final String EMIT_TO_DATABASE = "pg.nerv.PgMenConfiguration.emitToSqlEndpoint";
	/**
	 * POOL_ALIAS is a property name, while JDBC_FUNCTIONAL_ALIAS below is a literal value rather
	 * than a key.
	 */
	public static final String POOL_ALIAS = "pg.nerv.jdbc.functional.pool.alias";
	
	public static final String JDBC_FUNCTIONAL_ALIAS = "Mediator";
	
	/**
	 * Field keys are upper-case, column-style names. KEY_EVENT_CREATE_TS is the timestamp field
	 * the audit log formatter fills with a SQL TIMESTAMP.
	 */
	public static final String KEY_EVENT_TYPE = "EVENT_TYPE";
	public static final String KEY_TARGET_NAME = "TARGET_NAME";
	public static final String KEY_EVENT_CREATE_TS = "EVENT_CREATE_TS";
	
	public static final String KEY_SERVICE_KEY = "SERVICE_KEY";
	public static final String KEY_SERVICE_NAME = "SERVICE_NAME";
	public static final String KEY_SERVICE_VERSION = "SERVICE_VERSION";
	public static final String KEY_OPERATION_NAME = "OPERATION_NAME";
	public static final String KEY_NATIVE_ENDPOINT = "NATIVE_ENDPOINT";
	public static final String KEY_BINDING_NAME = "BINDING_NAME";
	public static final String KEY_CONSUMER_NAME = "CONSUMER_NAME";
	public static final String KEY_PARTNER_ID = "PARTNER_ID";
	public static final String KEY_CONSUMER_IP = "CONSUMER_IP";
	public static final String KEY_CONSUMER_ID = "CONSUMER_ID";
	public static final String KEY_SESSION_ID = "SESSION_ID";
	
	/**
	 * KEY_STATUS and KEY_EVENT_STATUS are distinct values, so the two cannot be used in place of
	 * each other.
	 */
	public static final String KEY_EVENT_SOURCE = "EVENT_SOURCE";
	public static final String KEY_ERROR_SOURCE = "ERROR_SOURCE";
	public static final String KEY_ERROR_DESC = "ERROR_DESC";
	public static final String KEY_EVENT_USERNAME = "EVENT_USERNAME";
	public static final String KEY_TENANT_ID = "TENANT_ID";
	
	public static final String KEY_ALERT_SOURCE = "ALERT_SOURCE";
	public static final String KEY_ALERT_TYPE = "ALERT_TYPE";
	public static final String KEY_ALERT_DESC = "ALERT_DESC";
	public static final String KEY_MONITOR_ATTR = "MONITOR_ATTR";
	public static final String KEY_STATUS = "STATUS";
	public static final String KEY_REQUEST = "REQUEST";
	public static final String KEY_RESPONSE = "RESPONSE";
	
	/**
	 * Count, time and interval keys used for metrics. INCLUDE_FAULTS, AVAIL, LIVELY, the three
	 * counts and MIN, MAX and AVG response each have a TMODEL_ counterpart below with a matching
	 * name.
	 */
	public static final String KEY_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String KEY_TOTAL_DATA_SIZE = "TOTAL_DATA_SIZE";
	public static final String KEY_TOTAL_TIME = "TOTAL_TIME";
	public static final String KEY_PROVIDER_TIME = "PROVIDER_TIME";	
	public static final String KEY_EVENT_STATUS = "EVENT_STATUS";	
	public static final String KEY_EVENT_DESC = "EVENT_DESC";
	
	public static final String KEY_INCLUDE_FAULTS = "INCLUDE_FAULTS";
	public static final String KEY_INTERVAL_START = "INTERVAL_START";
	public static final String KEY_INTERVAL_STOP = "INTERVAL_STOP";
	public static final String KEY_AVAIL = "AVAIL";
	public static final String KEY_LIVELY = "LIVELY";
	public static final String KEY_FAULT_COUNT = "FAULT_COUNT";	
	public static final String KEY_SUCCESS_COUNT = "SUCCESS_COUNT";	
	public static final String KEY_TOTAL_COUNT = "TOTAL_COUNT";	

	public static final String KEY_MAX_RESP = "MAX_RESP";
	public static final String KEY_MIN_RESP = "MIN_RESP";	
	public static final String KEY_AVG_RESP = "AVG_RESP";
	


	/**
	 * Values here mostly repeat the constant name without its KEY_ prefix, the pattern the earlier
	 * groups follow as well.
	 */
	public static final String KEY_INSERTTIMESTAMP = "INSERTTIMESTAMP";
	public static final String KEY_AUDITTIMESTAMP = "AUDITTIMESTAMP";
	public static final String KEY_ROOTCONTEXTID = "ROOTCONTEXTID";
	public static final String KEY_PARENTCONTEXTID = "PARENTCONTEXTID";
	public static final String KEY_CONTEXTID = "CONTEXTID";
	public static final String KEY_MSGID = "MSGID";
	public static final String KEY_SERVERID = "SERVERID";
	public static final String KEY_API_ID = "API_ID";
	public static final String KEY_API_NAME = "API_NAME";
	public static final String KEY_API_VERSION = "API_VERSION";
	public static final String KEY_APPLICATION_NAME = "APPLICATION_NAME";
	public static final String KEY_APPLICATION_IP = "APPLICATION_IP";
	public static final String KEY_APPLICATION_ID = "APPLICATION_ID";
	public static final String KEY_USER_AGENT = "USER_AGENT";
	public static final String KEY_CACHED_RESPONSE = "CACHED_RESPONSE";
	public static final String KEY_HTTP_METHOD = "HTTP_METHOD";
	public static final String KEY_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String KEY_PACKAGE_ID = "PACKAGE_NAME";
	public static final String KEY_PLAN_NAME = "PLAN_NAME";
	public static final String KEY_PLAN_ID = "PLAN_ID";
	public static final String KEY_ORG_KEY = "ORG_KEY";
	public static final String KEY_REQUEST_HEADERS = "REQUEST_HEADERS";
	public static final String KEY_QUERY_PARAMS = "QUERY_PARAMS";
	public static final String KEY_RESPONSE_HEADERS = "RESPONSE_HEADERS";
	public static final String KEY_CORRELATIONID = "CORRELATIONID";
	public static final String KEY_ERROR_ORIGIN = "ERROR_ORIGIN";
	public static final String KEY_CUSTOM_FIELD = "CUSTOM_FIELD";
	public static final String KEY_NATIVE_REQUEST_HEADERS="NATIVE_REQUEST_HEADERS";
	public static final String KEY_NATIVE_REQUEST_PAYLOAD="NATIVE_REQUEST_PAYLOAD";
	public static final String KEY_NATIVE_RESPONSE_HEADERS="NATIVE_RESPONSE_HEADERS";
	public static final String KEY_NATIVE_RESPONSE_PAYLOAD="NATIVE_RESPONSE_PAYLOAD";
	public static final String KEY_NATIVE_HTTP_METHOD="NATIVE_HTTP_METHOD";
	public static final String KEY_NATIVE_URL="NATIVE_URL";
	public static final String KEY_EXTERNAL_CALLS="EXTERNAL_CALLS";
	public static final String KEY_SOURCE_GATEWAY_NODE = "SOURCE_GATEWAY_NODE";
	// KEYS FOR tModels metrics event type
	public static final String TMODEL_KEY_SERVICE_KEY = "uddi:centrasite.com:management:service.key";
	/**
	 * Each TMODEL_ value is a full key that begins with uddi:, the same prefix that
	 * formatServiceKey in JdbcBaseFormatter adds to bare service ids.
	 */
	public static final String TMODEL_KEY_SERVICE_BINDING_KEY = "uddi:centrasite.com:management:service.binding.key";
	public static final String TMODEL_KEY_OPERATION_NAME = "uddi:centrasite.com:management:service.operation";
	public static final String TMODEL_KEY_TARGET_NAME = "uddi:centrasite.com:management:target";
	public static final String TMODEL_KEY_START_DATETIME = "uddi:centrasite.com:management:start.datetime";
	public static final String TMODEL_KEY_END_DATETIME = "uddi:centrasite.com:management:end.datetime";
	public static final String TMODEL_KEY_SERVICE_LIVELINESS = "uddi:centrasite.com:management:metrics:service.liveliness";
	public static final String TMODEL_KEY_AVAILABILITY = "uddi:centrasite.com:management:metrics:availability";
	public static final String TMODEL_KEY_INCLUDE_FAULTS = "uddi:centrasite.com:management:metrics:include.faults";
	public static final String TMODEL_KEY_AVG_RESP_TIME = "uddi:centrasite.com:management:metrics:average.response.time";
	public static final String TMODEL_KEY_TOT_REQ_COUNT = "uddi:centrasite.com:management:metrics:total.request.count";
	public static final String TMODEL_KEY_SUCCESS_REQ_COUNT = "uddi:centrasite.com:management:metrics:success.request.count";
	public static final String TMODEL_KEY_FAULT_REQ_COUNT = "uddi:centrasite.com:management:metrics:fault.request.count";
	public static final String TMODEL_KEY_MIN_RESP_TIME = "uddi:centrasite.com:management:metrics:minimum.response.time";
	public static final String TMODEL_KEY_MAX_RESP_TIME = "uddi:centrasite.com:management:metrics:maximum.response.time";
	
	/**
	 * EVENT_TYPE is written as the namespace in braces followed by the local name, the usual text
	 * form of an XML qualified name. Code that splits it must keep the braces and the suffix
	 * intact.
	 */
	public static final String EVENT_TYPE = "{http://namespaces.zallador.com/EDA/WebM/Mediator/1.0}MediatorEvent";
	public static final String HEADER_MEDIATOR_EVENT_TYPE = "MEDIATOR_EVENT_TYPE";
	public static final String HEADER_CS_DESITNATION = "CS_DESTINATION";
	public static final String HEADER_DB_DESITNATION = "DB_DESTINATION";
	public static final String HEADER_OTHER_DESITNATION = "OTHER_DESTINATION";
	public static final String HEADER_CAMEL_SQL_QUERY = "CamelSqlQuery";

	/**
	 * Carries the same namespace and local name as EVENT_TYPE, with each brace replaced by an
	 * underscore: the opening brace becomes the underscore after the scheme, and the closing brace
	 * becomes the one before MediatorEvent.
	 */
	public static final String NERV_EVENT_DEST = 
		"vm://_http://namespaces.zallador.com/EDA/WebM/Mediator/1.0_MediatorEvent";	
	
	/**
	 * Audit field names are camel case, unlike the upper-case KEY_ values.
	 * JDBCGatewayAuditlogFormatter uses each of these ten as a JdbcEvent field name.
	 */
	public static final String AUDIT_OBJECT_TYPE = "objectType";
	public static final String AUDIT_OBJECT = "object";
	public static final String AUDIT_ACTION = "action";
	public static final String AUDIT_MESSAGE = "message";
	public static final String AUDIT_USER = "loggedUser";
	public static final String AUDIT_SOURCEMACHINE = "sourceMachine";
	public static final String AUDIT_CLIENT_IP_ADDRESS = "clientIPAddress";
	public static final String AUDIT_STATUS = "status";
	public static final String AUDIT_CREATION_DATE = "creationDate";
	public static final String AUDIT_PAYLOAD = "payload";
}
