package com.zallador.pg.pgmen.events.eda;

/**
 * Constants interface for MEN -&gt; custom message -&gt; EDA scenario.
 */
public interface EDAEventConstants {
    // Mediator Perfromance Data collection properties in pg.properties file
	/** PG Mediator Configuration Publish Event Interval */
    public static final String REPORT_INTERVAL = "pg.nerv.PgMenConfiguration.reportInterval";
    /** PG Mediator Configuration Perfruance Data Enabled */
    public static final String PERF_ENBLD = "pg.nerv.PgMenConfiguration.perfDataEnabled";
    /** PG Mediator Configuration for publishing LifeCycle Events */
    public static final String LC_EVT_PUB = "pg.nerv.PgMenConfiguration.publishLifeCycleEvents";
    /** PG Mediator Configuration for publishing Error Events */
    public static final String ERR_EVT_PUB = "pg.nerv.PgMenConfiguration.publishErrorEvents";
    /** PG Mediator Configuration for Publishing Policy Violation Events */
    public static final String PV_EVT_PUB = "pg.nerv.PgMenConfiguration.publishPolicyViolationEvents";
    /** PG Mediator Configuration for 'To be published to default EDA endpoint' */
    public static final String EMIT_TO_DEFAULT_NERV_ENDPOINT = "pg.nerv.PgMenConfiguration.emitToDefaultEndpoint";
    /** PG Mediator Configuration for 'To be published to EMIT to SqlEndPoint' */
    public static final String EMIT_TO_DATABASE = "pg.nerv.PgMenConfiguration.emitToSqlEndpoint";
    
    // events to be emitted to this jdbc endpoint will be persisted in this database.
    /** PG Mediator Configurtion for event persist jdbc endpoint */
    public static final String POOL_ALIAS = "pg.nerv.jdbc.functional.pool.alias";
    /** PG Mediator Configuration for Functional jdbc endpoint */
    public static final String JDBC_FUNCTIONAL_ALIAS = "Mediator";
    
    
    
    
    
    // content keys of messages emitted to the EDA endpoint
    /** Message Header for Mediator Event property */
    public static final String KEY_EVENT_TYPE = "EVENT_TYPE";
    /** Message Header for Mediator Event TARGET_NAME Property */
    public static final String KEY_TARGET_NAME = "TARGET_NAME";
    /** Message Header for Mediator Event EVENT_CREATE_TS Property */
    public static final String KEY_EVENT_CREATE_TS = "EVENT_CREATE_TS";
    /** Message Header for Mediator Event SERVICE_NAME Property */
    public static final String KEY_SERVICE_NAME = "SERVICE_NAME";
    /** Message Header for Mediator Event SERVICE_VERSION Property */
    public static final String KEY_SERVICE_VERSION = "SERVICE_VERSION";
    /** Message Header for Mediator Event OPERATION_NAME Property */
    public static final String KEY_OPERATION_NAME = "OPERATION_NAME";
    /** Message Header for Mediator Event NATIVE_ENDPOINT Property */
    public static final String KEY_NATIVE_ENDPOINT = "NATIVE_ENDPOINT";
    /** Message Header for Mediator Event BINDING_NAME Property */
    public static final String KEY_BINDING_NAME = "BINDING_NAME";
    /** Message Header for Mediator Event CONSUMER_NAME Property */
    public static final String KEY_CONSUMER_NAME = "CONSUMER_NAME";
    /** Message Header for Mediator Event PARTNER_ID Property */
    public static final String KEY_PARTNER_ID = "PARTNER_ID";
    /** Message Header for Mediator Event CONSUMER_IP Property */
    public static final String KEY_CONSUMER_IP = "CONSUMER_IP";
    /** Message Header for Mediator Event CONSUMER_ID Property */
    public static final String KEY_CONSUMER_ID = "CONSUMER_ID";
    /** Message Header for Mediator Event SESSION_ID Property */
    public static final String KEY_SESSION_ID = "SESSION_ID";
    /** Message Header for Mediator Event EVENT_SOURCE Property */
    public static final String KEY_EVENT_SOURCE = "EVENT_SOURCE";
    /** Message Header for Mediator Event ERROR_SOURCE Property */
    public static final String KEY_ERROR_SOURCE = "ERROR_SOURCE";
    /** Message Header for Mediator Event ERROR_DESC Property */
    public static final String KEY_ERROR_DESC = "ERROR_DESC";
    /** Message Header for Mediator Event EVENT_USERNAME Property */
    public static final String KEY_EVENT_USERNAME = "EVENT_USERNAME";
    /** Message Header for Mediator Event TENANT_ID Property */
    public static final String KEY_TENANT_ID = "TENANT_ID";
    /** Message Header for Mediator Event ALERT_SOURCE Property */
    public static final String KEY_ALERT_SOURCE = "ALERT_SOURCE";
    /** Message Header for Mediator Event ALERT_TYPE Property */
    public static final String KEY_ALERT_TYPE = "ALERT_TYPE";
    /** Message Header for Mediator Event ALERT_DESC Property */
    public static final String KEY_ALERT_DESC = "ALERT_DESC";
    /** Message Header for Mediator Event MONITOR_ATTR Property */
    public static final String KEY_MONITOR_ATTR = "MONITOR_ATTR";
    /** Message Header for Mediator Event STATUS Property */
    public static final String KEY_STATUS = "STATUS";
    /** Message Header for Mediator Event REQUEST Property */
    public static final String KEY_REQUEST = "REQUEST";
    /** Message Header for Mediator Event RESPONSE Property */
    public static final String KEY_RESPONSE = "RESPONSE";
    /** Message Header for Mediator Event TOTAL_DATA_SIZE Property */
    public static final String KEY_TOTAL_DATA_SIZE = "TOTAL_DATA_SIZE";
    /** Message Header for Mediator Event TOTAL_TIME Property */
    public static final String KEY_TOTAL_TIME = "TOTAL_TIME";
    /** Message Header for Mediator Event PROVIDER_TIME Property */
    public static final String KEY_PROVIDER_TIME = "PROVIDER_TIME";
    /** Message Header for Mediator Event EVENT_STATUS Property */
    public static final String KEY_EVENT_STATUS = "EVENT_STATUS";
    /** Message Header for Mediator Event EVENT_DESC Property */
    public static final String KEY_EVENT_DESC = "EVENT_DESC";
    /** Meaning of Monitoring Attributes Property */
    public static final String KEY_INCLUDE_FAULTS = "INCLUDE_FAULTS";
    /** interval-start of this report Property */
    public static final String KEY_INTERVAL_START = "INTERVAL_START";
    /** interval-stop of this report Property */
    public static final String KEY_INTERVAL_STOP = "INTERVAL_STOP";
    /** Metric Conditions of Monitored API. */
    public static final String KEY_AVAIL = "AVAIL";
    /** Metric Conditions of Monitored API. */
    public static final String KEY_LIVELY = "LIVELY";
    /** Metric Conditions of Monitored API. */
    public static final String KEY_FAULT_COUNT = "FAULT_COUNT";
    /** Metric Conditions of Monitored API. */
    public static final String KEY_SUCCESS_COUNT = "SUCCESS_COUNT";
    /** Metric Conditions of Monitored API. */
    public static final String KEY_TOTAL_COUNT = "TOTAL_COUNT";
    /** Metric Conditions of Monitored API. */
    public static final String KEY_MAX_RESP = "MAX_RESP";
    /** Metric Conditions of Monitored API. */
    public static final String KEY_MIN_RESP = "MIN_RESP";
    /** Metric Conditions of Monitored API. */
    public static final String KEY_AVG_RESP = "AVG_RESP";
    /** Time at which record is inserted into database. */
    public static final String KEY_INSERTTIMESTAMP = "INSERTTIMESTAMP";
    /** Time at which the event is generated. */
    public static final String KEY_AUDITTIMESTAMP = "AUDITTIMESTAMP";
    /** Root ContextId associated with CAF event. */
    public static final String KEY_ROOTCONTEXTID = "ROOTCONTEXTID";
    /** Parent ContextId associated with CAF event. */
    public static final String KEY_PARENTCONTEXTID = "PARENTCONTEXTID";
    /** ContextId associated with CAF event. */
    public static final String KEY_CONTEXTID = "CONTEXTID";
    /** Message identifier associated with CAF event. */
    public static final String KEY_MSGID = "MSGID";
    /** Server identifier associated with CAF event. */
    public static final String KEY_SERVERID = "SERVERID";
    
    
    
    
    
    
    
    
    // tmodel keys for CS registration of emitter object
    /** CS registration of emitter object property */
    public static final String TMODEL_KEY_SERVICE_KEY = "uddi:centrasite.com:management:service.key";
    /** CS registration of emitter object property */
    public static final String TMODEL_KEY_SERVICE_BINDING_KEY = "uddi:centrasite.com:management:service.binding.key";
    /** CS registration of emitter object property */
    public static final String TMODEL_KEY_OPERATION_NAME = "uddi:centrasite.com:management:service.operation";
    /** CS registration of emitter object property */
    public static final String TMODEL_KEY_TARGET_NAME = "uddi:centrasite.com:management:target";
    /** CS registration of emitter object property */
    public static final String TMODEL_KEY_START_DATETIME = "uddi:centrasite.com:management:start.datetime";
    /** CS registration of emitter object property */
    public static final String TMODEL_KEY_END_DATETIME = "uddi:centrasite.com:management:end.datetime";
    /** CS registration of emitter object property */
    public static final String TMODEL_KEY_SERVICE_LIVELINESS = "uddi:centrasite.com:management:metrics:service.liveliness";
    /** CS registration of emitter object property */
    public static final String TMODEL_KEY_AVAILABILITY = "uddi:centrasite.com:management:metrics:availability";
    /** CS registration of emitter object property */
    public static final String TMODEL_KEY_INCLUDE_FAULTS = "uddi:centrasite.com:management:metrics:include.faults";
    /** CS registration of emitter object property */
    public static final String TMODEL_KEY_AVG_RESP_TIME = "uddi:centrasite.com:management:metrics:average.response.time";
    /** CS registration of emitter object property */
    public static final String TMODEL_KEY_TOT_REQ_COUNT = "uddi:centrasite.com:management:metrics:total.request.count";
    /** CS registration of emitter object property */
    public static final String TMODEL_KEY_SUCCESS_REQ_COUNT = "uddi:centrasite.com:management:metrics:success.request.count";
    /** CS registration of emitter object property */
    public static final String TMODEL_KEY_FAULT_REQ_COUNT = "uddi:centrasite.com:management:metrics:fault.request.count";
    /** CS registration of emitter object property */
    public static final String TMODEL_KEY_MIN_RESP_TIME = "uddi:centrasite.com:management:metrics:minimum.response.time";
    /** CS registration of emitter object property */
    public static final String TMODEL_KEY_MAX_RESP_TIME = "uddi:centrasite.com:management:metrics:maximum.response.time";
    
    
    
    /** event type property  */
    public static final String EVENT_TYPE = "{http://namespaces.zallador.com/EDA/WebM/Mediator/1.0}MediatorEvent";
    
    
    
    // Exchange headers controlling flow of event messages.
    /** Message Header for Mediator Event type property */
    public static final String HEADER_MEDIATOR_EVENT_TYPE = "MEDIATOR_EVENT_TYPE";
    /** Message Header for Mediator CS DESTINATION property */
    public static final String HEADER_CS_DESITNATION = "CS_DESTINATION";
    /** Message Header for Mediator DB DESTINATION property */
    public static final String HEADER_DB_DESITNATION = "DB_DESTINATION";
    /** Message Header for Mediator OTHER DESTINATION property */
    public static final String HEADER_OTHER_DESITNATION = "OTHER_DESTINATION";
    /** Camel SQL Endpoint Query header property */
    public static final String HEADER_CAMEL_SQL_QUERY = "CamelSqlQuery"; 
    /** default EDA endpoint used by Mediator to publish event messages */
    public static final String NERV_EVENT_DEST = "vm://_http://namespaces.zallador.com/EDA/WebM/Mediator/1.0_MediatorEvent";

    /**
     * Audit columns use camelCase names, unlike the upper-case KEY_ columns.
     * JDBCGatewayAuditlogFormatter writes all ten of them plus KEY_EVENT_CREATE_TS.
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
