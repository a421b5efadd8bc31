/*
 * Collects, as public static fields of one class with no methods and no instance state, the string
 * keys, HTTP header names, media types, challenge texts, regex patterns and a few char and int
 * values that gateway runtime code refers to by name. Most fields are static final with literal
 * initializers, which javac treats as compile-time constants and copies into each class that reads
 * them, so a changed value takes effect there only after those classes are recompiled. Five fields
 * near the end are not final and are read at run time instead, and one of them is built from
 * another during class initialization. Many different names hold the same text, and each such
 * field can still be edited on its own.
 */
package com.zallador.pg.utils;

/**
 * Holds all the constants being used by Gateway runtime
 *
 */
public class RuntimeConstants {

    /**
     * Protected rather than private: classes in this package and subclasses can still construct
     * it, while other code cannot call new on it directly. An instance adds nothing, since every
     * field is static.
     */
    protected RuntimeConstants() {
    }

    /**
     * Unlike DYNAMIC_ROUTE_TOKEN and the other tokens below, this value has no ${ } wrapper around
     * 'sys:', so the two forms are different strings and never equal each other.
     */
    public static final String DEFAULT_APPLICATION = "sys:defaultApplication";

    public static final String SERVICE = "service";

    /**
     * Standard charset name, accepted by Charset.forName and String.getBytes(String); the latter
     * still declares UnsupportedEncodingException even though every Java platform must support
     * UTF-8.
     */
    public static final String UTF_8 = "UTF-8";

    public static final String EXTENDED_KEY = "extended";

    /**
     * ENDPOINT, VERSION_INFO_INCLUDED and APIKEY_HEADER_PARAM share the dotted 'pg.' form with
     * exact casing; String.equals is case-sensitive, so 'pg.endpoint' would not equal ENDPOINT.
     */
    public static final String ENDPOINT="pg.endPoint";

    public static final String VERSION_INFO_INCLUDED = "pg.isVersionIncluded";

    public static final String APIKEY_HEADER_PARAM = "pg.apiKey.headerParam";

    public static final String URL_API_KEY = "APIKey";

    /**
     * Tokens in the ${sys:name} form, where the dollar sign, braces and colon are part of the
     * value. Passed to String.replaceAll or Pattern, $ and { act as regex metacharacters and need
     * Pattern.quote, whereas String.replace takes them literally.
     */
    public static final String DYNAMIC_ROUTE_TOKEN = "${sys:dyn-Endpoint}";

    public static final String RESOURCE_PATH_TOKEN = "${sys:resource_path}";

    public static final String QUERY_STRING_TOKEN = "${sys:query_string}";

    public static final String DYNAMIC_URL_PROPERTY = "pg.dynamicURL";

    public static final String PG_SERVICE = "PGService";

    /**
     * Uses a colon after 'pg', as CONVERT_TO_SOAP does, where most keys here use a dot;
     * 'pg:rest2soapversion' and 'pg.rest2soapversion' are distinct strings.
     */
    public static final String REST_2_SOAP_VERSION = "pg:rest2soapversion";

	/**
	 * Its companion ENFORCE_STATUS_MSG on the next line has no 'pg.' prefix, so the two keys do
	 * not share a common prefix, unlike the BULKHEAD_CUSTOM_STATUS_CODE and
	 * BULKHEAD_CUSTOM_STATUS_MSG pair further down.
	 */
	public static final String ENFORCE_STATUS_CODE = "pg.enforce.statusCode";

	public static final String ENFORCE_STATUS_MSG = "enforce.statusMessage";

	/**
	 * Lower-case HTTP method names; only GET and POST also have an upper-case constant here. HTTP
	 * method names are case-sensitive and upper case on the wire, so comparing a request method
	 * with these lower-case values needs equalsIgnoreCase or a case conversion.
	 */
	public static final String STR_GET = "get";

	public static final String STR_GET_UPPER_CASE = "GET";

	public static final String STR_POST = "post";

	public static final String STR_POST_UPPER_CASE = "POST";

	public static final String STR_PUT = "put";

    public static final String STR_DELETE = "delete";
	
    public static final String STR_PATCH = "patch";

    public static final String STR_HEAD = "head";

	public static final String STR_OPTIONS = "options";

    /**
     * Media types without parameters: a Content-Type of 'application/json; charset=UTF-8' is not
     * equal to APPLICATION_JSON_VALUE, so an exact equals misses it while startsWith matches it.
     */
    public static final String APPLICATION_JSON_VALUE = "application/json";

    public static final String APPLICATION_GRAPHQL_VALUE = "application/graphql";
 
    /**
     * 'user.dir' is the standard JVM system property holding the working directory, read with
     * System.getProperty(USER_DIR).
     */
    public static final String USER_DIR = "user.dir";

    public static final String TEMP = "temp";

    /**
     * Includes the leading dot, so a base name is appended directly: 'archive' + ZIP_EXT gives
     * 'archive.zip'.
     */
    public static final String ZIP_EXT = ".zip";

    public static final String STR_REACHABLE = "reachable";

    public static final String STR_URL = "url";

    /**
     * INCOMING_PROTOCOL, ES_DESTINATION_PROTOCOL and PROTOCOL all hold 'protocol'; they are
     * separate fields, so changing one leaves the others as they are.
     */
    public static final String INCOMING_PROTOCOL = "protocol";

    public static final String INPUT_PROTOCOL = "input_protocol";

    public static final String IDENTIFIED_APPLICATION = "gateway.identifiedApplication";

    public static final String AUTHENTICATION_RESPONSE = "gateway.authResponse";

    public static final String BEARER_REALM = "pg.authentication.bearerRealm";

    public static final String INCOMING_AUTHORIZATION_HEADER = "INCOMING_AUTHORIZATION_HEADER";
    
    public static final String AUTHORIZATION_SERVER_ALIAS_KEY = "watt.server.oauth.authServer.alias";
    
    public static final String INCOMING_CLIENT_CERTIFICATE = "INCOMING_CLIENT_CERTIFICATE";

    public static final String IDENTITY_AUTH_SCHEME = "pg.identity.auth.scheme";

    public static final String IS_USER = "is.currentUser"; 

    public static final String NATIVE_ENDPOINT = "pg.native.endpoint";

    public static final String PROP_SKIP_EVENT_PUBLISH_KEY="SKIP_EVENT_PUBLISH";
    
	/**
	 * Capitalized 'Close'; HTTP compares Connection options case-insensitively, but String.equals
	 * against a received header value matches only this exact casing.
	 */
	public static final String HEADER_CONNECTION_CLOSE = "Close";

	/**
	 * The realm strings below are written in this header's scheme-first form, starting with Basic,
	 * Bearer, APIKey, Negotiate or Transport.
	 */
	public static final String HTTP_AUTHENTICATE_HEADER = "WWW-Authenticate";
	
	public static final String HTTP_USERAGENT_HEADER = "User-Agent";

	public static final String BASIC_REALM_PROPERTY = "www.authenticate.realm";
	
	/**
	 * BASIC_REALM_IS and BASIC_REALM_MG differ only in the quoted server name; both keep spaces
	 * around '=' and single quotes, and the text is used exactly as written.
	 */
	public static final String BASIC_REALM_IS = "Basic Realm = 'Integration Server'";
	
	public static final String BASIC_REALM_MG = "Basic Realm = 'Microgateway Server'";
	
	public static final String PROP_AUTH_MODE_KEY = "AUTH_MODE";
	
	public static final String PROP_CREDENTIALS_PASSED_KEY = "CREDENTIALS_PASSED";
	
	/**
	 * One literal holding the scheme plus three comma-separated parameters, realm, error and
	 * error_description; nothing here builds it from parts, so changing the error text means
	 * editing the whole string.
	 */
	public static final String BEARER_REALM_IS = "Bearer Realm = 'Integration Server',error = 'invalid_token', error_description = 'The provided token is invalid or expired.'";
	
	public static final String API_KEY_REALM = "APIKey Realm = 'APIGateway'";
	
	/**
	 * Holds only the scheme name, with no realm parameter, unlike the other challenge strings
	 * here.
	 */
	public static final String KERBEROS_REALM = "Negotiate";
	
	public static final String CLIENT_CERT_REALM = "Transport mode='tls-client-certificate'";

	public static final String PARAMNAME_HTTPBASICAUTH = "httpBasicAuth";
	
	/**
	 * TRUE and FALSE are text, not booleans: Boolean.parseBoolean(TRUE) gives true and accepts any
	 * casing, while equals(TRUE) matches only the lower-case form.
	 */
	public static final String TRUE = "true";
	
	public static final String FALSE = "false";
	
	public static final String INCOMING_USERPASS = "Incoming_User_Pass";

	public static final String MED_CORRELATION_ID = "MedCorrelationID";

	public static final String PG_THROTTLE_RESULT = "pg.throttle.result";
	
	public static final String STR_CONSUMERS = "consumers";

	public static final String STR_CONSUMER_SPECIFIC_COUNTER = "consumerSpecificCounter";
	
	public static final String STR_DESTINATIONS = "destinations";
	
	public static final String INCOMING_OAUTH2_TOKEN = "INCOMING_OAUTH2_TOKEN";

    public static final String OUTBOUND_AUTH_MODE = "OUTBOUND_AUTH_MODE";

    public static final String RESPONSE_TRANSPORT_HEADERS = "RESPONSE_TRANSPORT_HEADERS";

    public static final String HTTP_AUTH_CREDENTIALS = "httpAuthCredentials";

    public static final String HTTP_TRANSPORT_SECURITY_PARAMS = "http_transport_security_params";

    public static final String OAUTH2_TOKEN = "oauth2Token";

    public static final String SCOPE_AUTH_SERVER_CLAIM_NAME = "scopeAuthServerName";

    public static final String CLIENT_PRINCIPAL = "clientPrincipal";

    public static final String SERVICE_PRINCIPAL = "servicePrincipal";

    public static final String SERVICE_PRINCIPAL_NAME_FORM = "servicePrincipalNameForm";

    public static final String REQUEST_DELEGATE_TOKEN = "requestDelegateToken";
    
    public static final String STR_RULE = "rule";

    public static final String STR_ALERT = "alert";
    
    public static final String STR_RULES = "rules";

    public static final String STR_ENFORCEMENT = "enforcement";

    public static final String STR_REJECTION = "rejection";

	/**
	 * HTTP status codes kept as strings; Integer.parseInt(STR_ERRORCODE_503) gives 503 where an
	 * int is needed, and comparing with an int status needs that conversion or String.valueOf.
	 */
	public static final String STR_ERRORCODE_503 = "503";

	public static final String STR_ERRORCODE_429 = "429";

	public static final String STR_OM_ATTR_CODE = "code";
    
    public static final String STR_ALERT_MSG = "alertMessage";
    
    public static final String STR_OM_ATTR_INTERVAL = "interval";

    public static final String STR_OM_ATTR_FREQUENCY = "frequency";

    public static final String STR_OM_ATTR_VARIABLE = "variable";
    
    public static final String STR_OM_ATTR_OPERATOR = "operator";
    
    public static final String STR_OM_ATTR_READING = "reading";

    public static final String STR_NAME = "name";

    public static final String STR_VALUE = "value";

    public static final String STR_AND = "and";

    public static final String STR_CONDITION = "condition";

    public static final String STR_PROPERTY = "property";

    public static final String STR_HEADER_NAME = "header-name";

    public static final String STR_CONTEXT_NAME = "context-name";

    public static final String STR_ROUTING_CONDITION_KEY = "routingConditionKey";

    public static final String STR_ROUTING_CONDITION_VALUE = "routingConditionValue";
    
    /**
     * Same value as STR_OM_ATTR_VARIABLE; two fields holding one string.
     */
    public static final String STR_VARIABLE = "variable";

    public static final String STR_TYPE = "type";
    
    public static final String STR_PARAM_MONITOR_RULE_NAME = "monitorRuleName";

    public static final String STR_PARAM_THROTTLE_RULE_NAME = "throttleRuleName";

    public static final String STR_PARAM_MONITOR_RULE_OPERATOR = "monitorRuleOperator";

    public static final String STR_PARAM_VALUE_REQUEST_COUNT = "requestCount";

    public static final String STR_ENFORCE_POLICY_HARDLIMIT = "EnforcePolicy-HardLimit";
 
    public static final String VIRTUALSERVICE_DISPLAY_NAME = "VirtualService_Display_Name";

	public static final String STR_PARAM_ROUTE_TO = "routeTo";

	public static final String STR_PARAM_CONTEXT_RULES = "contextRules";

	public static final String STR_PARAM_CONTENT_RULES = "contentRules";
	
	public static final String ROUTING_RULE_NAME =  "ruleName";
	
	public static final String ALIAS_NAME =  "aliasName";
	
	public static final String HTTP_AUTH_TYPE="authType";

	public static final String AUTH_MODE="authMode";

	public static final String KERB_CREDENTIALS = "kerberosCredentials";

	public static final String KERBEROS_OUTBOUND_CLIENT_PWD = "KERBEROS_OUTBOUND_CLIENT_PWD";

	public static final String OUTBOUND_JAASCONTEXT = "IS_KERBEROS_OUTBOUND";
	
	public static final String HTTP_AUTH_OUTBOUND_CLIENT_PWD = "HTTP_AUTH_OUTBOUND_CLIENT_PWD";

	public static final String DOMAIN = "domain";

	public static final String HTTP_AUTH_OAUTH2_TOKEN = "HTTP_AUTH_OAUTH2_TOKEN";

	public static final String SOAPOPTIMIZE= "soapOptimize";
	
	public static final String PASSSECURITYHEADERS= "passSecurityHeaders";

    public static final String STR_PARAM_LB_ROUTE_TO = "lbRouteTo";

	public static final String STRAIGHTTHROUGHROUTING= "straightThroughRouting";
	
	public static final String SYS_PROPERTY_DUMPTREENODES = "pg.zallador.dumptreenodes";
	
	public static final String SOURCE_NAME = "pg.service.source.name";

	/**
	 * Contains a space, like BULKHEAD_POLICY's 'Enable Bulkhead', whereas ENABLE_BULKHEAD is
	 * 'enableBulkhead'; the spaced and camel-case forms are never equal.
	 */
	public static final String LOG_INVOCATION_POLICY = "Log Invocation";

    public static final String DESTINATION = "destination";
    
    public static final String DESTINATION_TYPE = "destinationType";

	public static final String ALERT_FREQUENCY = "alertFrequency";
	
	/**
	 * ALWAYS, ONSUCCESS and ONFAILURE start with a capital letter; ONFAILURE is 'OnFailure' while
	 * STR_ON_FAILURE is 'onFailure', so the two differ under equals and match only under
	 * equalsIgnoreCase.
	 */
	public static final String ALWAYS = "Always";

	public static final String ONSUCCESS = "OnSuccess";

	public static final String ONFAILURE = "OnFailure";

	public static final String SMTP = "smtp";

	public static final String EMAIL_TO = "emailTo";

	public static final String LOCAL_LOG = "localLog";

	public static final String CUSTOM = "custom";

	public static final String LOG_LEVEL = "logLevel";
	
	/**
	 * STORE_REQ_PAYLOAD ('storeReqPayload') and STORE_REQUEST_PAYLOAD ('storeRequestPayload') are
	 * different strings, as are STORE_RES_PAYLOAD and STORE_RESPONSE_PAYLOAD.
	 */
	public static final String STORE_REQ_PAYLOAD = "storeReqPayload";
	
	public static final String STORE_RES_PAYLOAD = "storeResPayload";

	public static final String COMPRESS_PAYLOADS = "compressPayloads";

	public static final String STORE_REQUEST_HEADERS = "storeRequestHeaders";
	
	public static final String STORE_REQUEST_PAYLOAD = "storeRequestPayload";
	
	public static final String STORE_RESPONSE_HEADERS = "storeResponseHeaders";
	
	public static final String STORE_RESPONSE_PAYLOAD = "storeResponsePayload";

    public static final String STORE_CLIENT_MESSAGE = "storeClientMessage";
    
    public static final String STORE_SERVER_MESSAGE = "storeServerMessage";

    public static final String STORE_AS_ZIP = "storeAsZip";
    
    public static final String LOG_GENERATION_FREQUENCY = "logGenerationFrequency";

	public static final String STR_ON_FAILURE = "onFailure";

	/**
	 * ES_DESTINATION_PROTOCOL, ES_DESTINATION_USERNAME and ES_DESTINATION_PWD hold the same text
	 * as PROTOCOL, USERNAME and PASSWORD declared further down.
	 */
	public static final String ES_DESTINATION_PROTOCOL = "protocol";
	
	public static final String ES_DESTINATION_HOST = "hostName";

	public static final String ES_DESTINATION_PORT = "port";

	public static final String ES_DESTINATION_USERNAME = "userName";

	public static final String ES_DESTINATION_PWD = "password";

	public static final String ES_DESTINATION_INDEX_NAME = "indexName";

	public static final String ES_DESTINATION_TRUST_STORE_NAME = "truststoreName";

	public static final String ES_DESTINATION_KEY_STORE_NAME = "keystoreName";

	public static final String ES_DESTINATION_KEY_STORE_ALIAS_NAME = "keystoreAlias";

	public static final String GATEWAY_ES_DESTINATION_PASSWORD_HANDLE = "gateway.destination.elasticsearch.handle";

	public static final String ELASTICSEARCH_DESTINATION_CONFIG = "elasticsearchDestinationConfig";

	public static final String HTTP_CONNECTION = "Connection";

	public static final String HTTP_CONTENT_ENCODING = "Content-Encoding";

	/**
	 * Standard HTTP header names. HTTP compares header names case-insensitively, so matching a
	 * received name against these needs equalsIgnoreCase, or headers held in a map ordered by
	 * String.CASE_INSENSITIVE_ORDER.
	 */
	public static final String HTTP_CONTENT_LENGTH = "Content-Length";

	public static final String HTTP_HOST = "Host";

	/**
	 * Set-Cookie may appear several times in one response and its values are not merged with
	 * commas, unlike most headers.
	 */
	public static final String HTTP_SET_COOKIE = "Set-Cookie";

	public static final String SET_COOKIES_HEADERS = "SET_COOKIES_HEADERS";
	
	/**
	 * Ends with an underscore, so appended text follows directly: GLOBAL_POLICY_SEPERATOR + 'abc'
	 * gives 'global_abc'. API_SCOPE_SEPERATOR below is the bare underscore.
	 */
	public static final String GLOBAL_POLICY_SEPERATOR = "global_";

	public static final String API_SCOPE_SEPERATOR = "_";

	public static final String HTTP_METHOD_BEFORE_TRANSFORMATION = "HTTP_METHOD_BEFORE_TRANSFORMATION";

	public static final String IS_TRANSPORT_IN_URL = "TransportInURL";

	/**
	 * Lower-case scheme names; URI schemes are case-insensitive, so 'HTTPS' taken from a URL would
	 * not equal STR_HTTPS under equals.
	 */
	public static final String STR_HTTP = "http";

	public static final String STR_HTTPS = "https";

	public static final String STR_API_GATEWAY = "apigateway";

	public static final String STR_JMS = "jms";

	public static final String STR_STRING = "string";

	public static final String STR_INT = "int";

	public static final String POLICY_ACTION = "PolicyAction";
	
	public static final String CONVERT_TO_SOAP = "pg:convertToSoap";

    public static final String SVC_REGISTRY_ALIAS_NAME = "serviceRegistryAliasName";

    public static final String SVC_REGISTRY_ALIAS_HEART_BEAT_INTERVAL = "heartBeatInterval";

    public static final String SVC_REGISTRY_CUSTOM_HEADERS = "customHeaders";

    public static final String SVC_REGISTRY_DISCOVERY_INFO = "discoveryInfo";

    public static final String SVC_REGISTRY_DISCOVERY_PATH = "discoveryPath";

    public static final String SVC_REGISTRY_REGISTRATION_INFO = "registrationInfo";

    public static final String SVC_REGISTRY_REGISTRAION_PATH = "serviceRegistrationPath";

    public static final String SVC_REGISTRY_PARAMS = "serviceRegistryParams";

    public static final String SVC_REGISTRY_CONTEXT_BASED_ROUTING = "contextBasedRouting";

    public static final String SVC_REGISTRY_LOAD_BALANCER = "loadBalancerRouting";

    public static final String SVC_REGISTRY_NATIVE_SVC_PATH = "nativeServicePath";

    public static final String SVC_REGISTRY_PARAMETER = "discoveryEndpointParameter";

    public static final String SVC_REGISTRY_TEMPLATE_KEY = "serviceRegistryParameters";

	public static final String SVC_REGISTRY_PATH_PARAM_TEMPLATE_KEY = "parameter";
	
	public static final String SVC_REGISTRY_PATH_PARAM_VALUE_TEMPLATE_KEY = "parameterValue";

    public static final String SVC_REGISTRY_TYPE = "serviceRegistryType";

	public static final String ENDPOINT_URI = "endpointUri";

    public static final String STR_DYN_ENDPOINT_URI = "dynEndpointUri";

	public static final String USERNAME = "userName";

	public static final String PASSWORD = "password";

	/**
	 * KEYSTOREALIAS and KEYSTORE_ALIAS both hold 'keyStoreAlias', and KEYALIAS and KEY_ALIAS both
	 * hold 'keyAlias', so either name gives the same string. TRUSTSTORE_ALIAS uses lower-case
	 * 'store' in 'truststoreAlias', while these keystore keys use 'keyStore'.
	 */
	public static final String KEYSTOREALIAS = "keyStoreAlias";

    public static final String KEYALIAS = "keyAlias";
 
    public static final String KEYSTORE_ALIAS = "keyStoreAlias";

    public static final String KEY_ALIAS = "keyAlias";
 
    public static final String TRUSTSTORE_ALIAS = "truststoreAlias";

    public static final String PROTOCOL = "protocol";

	public static final String ROUTING_RESOURCE_PATH = "resourcePath";

	public static final String HTTP_METHOD = "httpMethod";

	public static final String ALIAS_ID = "aliasId";
	
	public static final String NATIVE_SVC_ENDPOINT_URI = "NativeSvcEndpointURI";
	
    public static final String JMS_PROVIDER_ALIAS = "jmsProviderAlias";

    public static final String CONNECTION_ALIAS = "connectionAlias";

    public static final String ENTRY_PROTOCOL_POLICY = "entryProtocolPolicy";

	public static final String ENABLE_JMS_OR_AMQP = "enableJmsORAmqp";

    public static final String CUSTOM_DESTINATION = "customDestination";
    
    public static final String CUSTOM_DESTINATION_NAME = "customDestinationName";
	
	public static final String REQUIRE_JMS = "requireJMS";

	public static final String STR_EXCEPTION = "exception";
	
	public static final String STR_BAD_REQUEST = "badRequest";
	
	public static final String STR_ERROR = "error";

	public static final String STR_EMPTY = "";

	/**
	 * A char, so it suits charAt comparisons, indexOf and String.replace(char, char); the '\\' on
	 * the next line is a single backslash character after Java escaping.
	 */
	public static final char CHAR_FORWARD_SLASH = '/';

	public static final char CHAR_BACKWARD_SLASH = '\\';

	public static final String AUTHORIZATION = "Authorization";
	
	public static final String STR_URLS = "Urls";

	public static final String GATEWAY_DESTINATION_CONFIG = "gatewayDestinationConfig";

	public static final String DESTINATION_LCEVENT_ENABLED = "sendLifecycleEvent";

	public static final String DESTINATION_ERREVENT_ENABLED = "sendErrorEvent";

	public static final String DESTINATION_PVEVENT_ENABLED = "sendPolicyViolationEvent";

	public static final String DESTINATION_METRICS_ENABLED = "sendPerformanceMetrics";

	public static final String DESTINATION_REPORT_INTERVAL = "metricsPublishInterval";

	public static final String APIG_MEN_TICK_INTERVAL = "apig_MENConfiguration_tickInterval";

	/**
	 * Queue-size and thread-pool keys; the pool keys come in minThreads and maxThreads pairs for
	 * the collection pool and the reporting pool.
	 */
	public static final String COLLECTION_QUEUE_SIZE = "events.collectionQueue.size";

	public static final String REPORTING_QUEUE_SIZE = "events.reportingQueue.size";

	public static final String COLLECTION_POOL_MIN_THREADS = "events.collectionPool.minThreads";

	public static final String COLLECTION_POOL_MAX_THREADS = "events.collectionPool.maxThreads";

	public static final String REPORTING_POOL_MIN_THREADS = "events.reportingPool.minThreads";

	public static final String REPORTING_POOL_MAX_THREADS = "events.reportingPool.maxThreads";

	public static final String APIG_MEN_QUOTA_SURVIVAL_INTERVAL ="pgmen.quotaSurvival.interval";

	public static final String APIG_MEN_QUOTA_SURVIVAL_ADD_LOST_INTERVALS ="pgmen.quotaSurvival.addLostIntervals";

	/**
	 * The fifteen keys from here through DESTINATION_AUDITLOG_RULE_MANAGEMENT_ENABLED all follow
	 * the 'sendAuditlog...Event' pattern with a lower-case 'l' in 'Auditlog', while
	 * DESTINATION_LCEVENT_ENABLED and its neighbours above use 'send...' without 'Auditlog'.
	 */
	public static final String DESTINATION_AUDITLOG_API_MANAGEMENT_ENABLED = "sendAuditlogAPIManagementEvent";

	public static final String DESTINATION_AUDITLOG_PROMOTION_MANAGEMENT_ENABLED = "sendAuditlogPromotionManagementEvent";

	public static final String DESTINATION_AUDITLOG_POLICY_MANAGEMENT_ENABLED = "sendAuditlogPolicyManagementEvent";

	public static final String DESTINATION_AUDITLOG_ALIAS_MANAGEMENT_ENABLED = "sendAuditlogAliasManagementEvent";

	public static final String DESTINATION_AUDITLOG_APPLICATION_MANAGEMENT_ENABLED = "sendAuditlogApplicationManagementEvent";

	public static final String DESTINATION_AUDITLOG_PACKAGE_MANAGEMENT_ENABLED = "sendAuditlogPackageManagementEvent";

	public static final String DESTINATION_AUDITLOG_PLAN_MANAGEMENT_ENABLED = "sendAuditlogPlanManagementEvent";

	public static final String DESTINATION_AUDITLOG_APPROVAL_MANAGEMENT_ENABLED = "sendAuditlogApprovalManagementEvent";

	public static final String DESTINATION_AUDITLOG_USER_MANAGEMENT_ENABLED = "sendAuditlogUserManagementEvent";

	public static final String DESTINATION_AUDITLOG_GROUP_MANAGEMENT_ENABLED = "sendAuditlogGroupManagementEvent";

	public static final String DESTINATION_AUDITLOG_ACCESSPROFILEMANAGEMENT_ENABLED = "sendAuditlogAccessProfileManagementEvent";

	public static final String DESTINATION_AUDITLOG_RUNTIMEDATA_MANAGEMENT_ENABLED = "sendAuditlogRuntimeDataManagementEvent";

	public static final String DESTINATION_AUDITLOG_ADMINISTRATION_ENABLED = "sendAuditlogAdministrationEvent";

	public static final String DESTINATION_AUDITLOG_ACCESS_CONTROL_LIST_MANAGEMENT_ENABLED = "sendAuditlogAccessControlListManagementEvent";

	public static final String DESTINATION_AUDITLOG_RULE_MANAGEMENT_ENABLED = "sendAuditlogRuleManagementEvent";
	
	/**
	 * CHUNKED and TRANSFER_ENCODING below hold the header value and header name;
	 * 'Transfer-Encoding: chunked' means the body carries no Content-Length and arrives in
	 * length-prefixed chunks.
	 */
	public static final String TRANSFER_ENC_CHUNKED_HANDLE_AS_STREAM = "transferEncodingChunked_handleAsStream";

	public static final String CHUNKED = "chunked";

	public static final String TRANSFER_ENCODING = "Transfer-Encoding";
	
	public static final String XML_TO_JSON_KEEP_STRING = "xmlToJSONConversion_keepString";
	
	public static final String APIG_SCHEMA_VALIDATION_SCHEMA_POOL_SIZE = "apig_schemaValidationPoolSize";
	
	public static final String CONFIGURATION = "configuration";
	
	public static final String LOAD_BALANCER = "loadBalancer";

	/**
	 * STR_WS is the WebSocket URI scheme; its TLS form 'wss' has no constant here.
	 */
	public static final String STR_WS = "ws";
	public static final String STR_WEBSOCKET = "websocket";
	/**
	 * STR_REQUEST and STR_RESPONSE start with capitals, as STR_CLIENT and STR_SERVER do, unlike
	 * STR_PATH and the other lower-case words next to them.
	 */
	public static final String STR_REQUEST = "Request";
	public static final String STR_RESPONSE = "Response";
	public static final String STR_PATH = "path";
	public static final String STR_QUERY = "query";
	public static final String STR_COOKIE = "cookie";
	public static final String STR_MUTATION = "mutation";

	/**
	 * Capitalized forms of STR_QUERY and STR_MUTATION; each pair differs only in its first letter
	 * and is unequal under equals.
	 */
	public static final String STR_QUERY_CC = "Query";
	public static final String STR_MUTATION_CC = "Mutation";

	public static final String DEFAULT_ENCODING_KEY = "defaultEncoding";

	/**
	 * Same value as STRAIGHTTHROUGHROUTING; likewise CONTEXT_BASED_ROUTING equals
	 * SVC_REGISTRY_CONTEXT_BASED_ROUTING and LOAD_BALANCER_ROUTING equals
	 * SVC_REGISTRY_LOAD_BALANCER, while LOAD_BALANCER is the different 'loadBalancer'.
	 */
	public static final String STRAIGHT_THROUGH_ROUTING = "straightThroughRouting";

	public static final String CONTENT_BASED_ROUTING = "contentBasedRouting";

	public static final String CONTEXT_BASED_ROUTING = "contextBasedRouting";

	public static final String LOAD_BALANCER_ROUTING = "loadBalancerRouting";

	public static final String DYNAMIC_ROUTING = "dynamicRouting";

	public static final String SEND_NATIVE_PROVIDER_FAULT = "sendNativeProviderFault";

	public static final String DEFAULT_ERROR_MESSAGE = "defaultErrorMessage";
	
	public static final String ALLOWED_HOSTNAMES = "pg.security.allowedhostnames";
	
	public static final String ERROR_STACK_EXECUTION = "pg.error.execution";

	public static final String ERROR_CRITERIA_EXECUTED = "pg.errorCriterai.executed";
	
	public static final String PG_REQUEST_CONTENT = "PG_REQUEST_CONTENT";

	public static final String PG_RESPONSE_CONTENT = "PG_RESPONSE_CONTENT";

	public static final String CUSTOM_ERROR_VARIABLES = "custom-error-variables";

	public static final String ERROR_PROCESSING_DONE = "pg.errorProccessing";

	public static final String STR_CLIENT = "Client";

	public static final String STR_SERVER = "Server";

	public static final String PG_LB_ENDPOINT_FAIL = "pg.lbfail";
	
	public static final String DEFAULT_HEADER_API_KEY = "x-CentraSite-APIKey";

	public static final String CUSTOM_HEADER_API_KEY = "apiKeyHeader";
	
	/**
	 * LOCAL_TRANSPORT_KEY and STR_LOCAL both hold 'local'.
	 */
	public static final String LOCAL_TRANSPORT_KEY = "local";
  
	public static final String STR_LOCAL = "local";

	public static final String CONSUMER_NAME = "pg.service.consumer.name";

	public static final String CONSUMER_ID = "pg.service.consumer.id";

	public static final String READTIMEOUT = "readTimeout";

	public static final String CONNECTTIMEOUT = "connectTimeout";
	
	public static final String FROM = "from";

	public static final String IDS = "ids";

	public static final String IDS_TO_EXCLUDE = "idsToExclude";

	/**
	 * The only int field; together with the two char fields above, it is one of three fields here
	 * that are not Strings.
	 */
	public static final int NO_TIMESTAMP = -1;

	public static final String VS_DISPLAY_VERSION = "pg.vs.displayVersion";

	public static final String VS_DISPLAY_NAME = "pg.vs.displayName";
	
	public static final String MESSAGE_CONTEXT="MessageContext";
	
	public static final String SYNAPSE_MESSAGE_CONTEXT="SynMessageContext";
	
	/**
	 * Anchored at the start only: 'PROTOCOL_HEADERS[Content-Type]' matches, and
	 * 'PROTOCOL_HEADERS[]' does not, because .+ needs at least one character. Since .+ is greedy
	 * it may include brackets, so 'PROTOCOL_HEADERS[a][b]' matches too. With String.matches the
	 * whole input must fit, so 'PROTOCOL_HEADERS[a]b' fails there, while Matcher.find accepts it
	 * as no $ anchors the end.
	 */
	public static final String PROTOCOL_HEADERS_REGEX = "^PROTOCOL_HEADERS\\[.+\\]";
	
	/**
	 * Accepts only digits inside the brackets: 'SOAP_HEADERS[0]' and 'SOAP_HEADERS[12]' match,
	 * while 'SOAP_HEADERS[x]' and 'SOAP_HEADERS[]' do not. The same start-only anchoring applies
	 * as for PROTOCOL_HEADERS_REGEX.
	 */
	public static final String SOAP_HEADERS_REGEX = "^SOAP_HEADERS\\[\\d+\\]";
	
	public static final String MICRO_GATEWAY = "MicroGateway";

	public static final String API_GATEWAY = "APIGateway";

	/**
	 * Same text as HTTP_HOST; SOURCE_GATEWAY_PORT and SOURCE_GATEWAY_VERSION follow the same
	 * capitalized form.
	 */
	public static final String SOURCE_GATEWAY_HOST = "Host";

	public static final String SOURCE_GATEWAY_PORT = "Port";

	public static final String SOURCE_GATEWAY_VERSION = "Version";
	public static final String MICRO_GATEWAY_POOL = "MicroGatewayPool";

	/**
	 * Starts with a slash and has no trailing one: appending '/apis' gives '/gateway/apis', while
	 * appending 'apis' gives '/gatewayapis'.
	 */
	public static final String MICROGATEWAY_DEFAULT_BASE_PATH = "/gateway";
	
	public static final String RETAIN_RESPONSE_STATUS = "retainResponseStatus";
	
	public static final String CUSTOM_CERTIFICATE_HEADER = "customCertificateHeader";

	 /**
	  * STR_INTEGER, STR_NUMBER, STR_BOOLEAN, STR_ARRAY, STR_OBJECT and STR_STRING match JSON
	  * Schema type names, while STR_DATE and STR_DATETIME match its format names; STR_COMPOSED and
	  * STR_REF are neither.
	  */
	 public static final String STR_DATE = "date";

	 public static final String STR_INTEGER = "integer";

	 public static final String STR_NUMBER = "number";

	 public static final String STR_DATETIME = "date-time";

	 public static final String STR_BOOLEAN = "boolean";

	 public static final String STR_ARRAY = "array";

	 public static final String STR_OBJECT = "object";

	 public static final String STR_COMPOSED = "composed";
	 
	 public static final String STRING_SCHEMA_MODEL = "StringSchemaModel";

	 public static final String STR_REF = "ref";

	 public static final String STRING_SCHEMA_PROPERTY = "StringSchemaProperty";
	 
	 public static final String MASHUP_RESPONSE_WRITTEN = "mashup_response_written";
	 
	 public static final String PARAMNAME_VALIDATESCHEMA = "validateSchema";

	 public static final String PARAMNAME_VALIDATEHTTPHEADERS = "validateHTTPHeaders";
	 
	 public static final String NATIVE_SERVER_VALIDATE_PRIVATE_IPS = "pg.nativeServer.validatePrivateIPs";
	 
	 public static final String CONFIG_WHITELISTING_IPS = "whiteListingIPs";

	 public static final String PRIVATE_IPS = "privateIPs";

	 public static final String PRIVATE_V6_IPS = "privateV6IPs";

	 public static final String IAM_STAGE_KEY = "IAM";

	 public static final String AUTHORIZE_USER_TEMPLATE_KEY = "authorizeUser";
	 
	 public static final String AUTHORIZE_USER_CONFIGURED = "authorizeUserConfigured";
	 
	 public static final String TENANT_ID = "tenantId";
	 
	 public static final String METERING_ENABLED = "meteringEnabled";
	 
	 public static final String PRODUCT_CODE = "productCode";
	 
	 public static final String API_METERING_MEASURE = "ApiCallsNumber";
	 
	 public static final String CONTEXT_STAGE_KEY = "pg.context.stageKey";
	 
	 public static final String MASHUP_GATEWAY_API_MODEL = "gatewayAPI";

	 public static final String ROUTING_DONE="pg.routing.done";

	 public static final String PROFILE_LOGGER="profileLogger";

	 public static final String X_FORWARDED_FOR="X-Forwarded-For";

	 public static final String PG_REMOVE_SSNID="pg.removeSSNID";

	 /**
	  * Includes the '=', so it marks the start of a name=value pair such as 'ssnid=abc'; a search
	  * for SSNID does not match a bare 'ssnid' without the '='.
	  */
	 public static final String SSNID = "ssnid=";

	 public static final String ACCEPT_HEADER_KEY="Accept";
	 
	 public static final String BYTES="bytes";

	 public static final String STREAM="stream";
	 
	 public static final String BODY="body";

	 /**
	  * Same ${sys:...} form as DYNAMIC_ROUTE_TOKEN, so the same regex-quoting rule applies when it
	  * is replaced in text.
	  */
	 public static final String GLOBAL_API_FAULT_ALIAS = "${sys:global_api_fault}";

	 public static final String TAGS_EXTENDED_KEY = "tagsTypeAheadSearchResultSize";

	 public static final String POPULATE_DEPLOYMENT_DETAILS = "populate.deployment.details";

	 public static final String CONTENT_STREAM="contentStream";

	 public static final String CONDITIONAL_ERROR_PROCESSING = "conditionalErrorProcessing";
	 
	 public static final String STR_AUTH = "auth";
	 
	 public static final String INCOMING_API_KEY_HEADER = "incomingAPIKeyHeader";
	 
	 public static final String CUSTOM_HTTP_HEADERS = "customHttpHeaders";
	 
	 public static final String OUTBOUND_TRANSPORT_AUTHENTICATION = "outboundTransportAuthentication";
	 
	 public static final String JMS_ROUTING = "jmsRouting";
	 
	 public static final String JMS_PROPERTIES = "jmsProperties";
	 
	 public static final String AMQP_ROUTING = "amqpRouting";
	 
	 public static final String MASHUP_ROUTING = "mashupRouting";
	 
	 public static final String CUSTOM_POLICY = "customPolicy";
	 
	 public static final String CALLBACK_URLREPLACER = "callbackURLReplacer";

	 /**
	  * Same values as ENTRY_PROTOCOL_POLICY and REQUIRE_JMS above; each pair gives one string
	  * under two names.
	  */
	 public static final String ENTRY_PROTOCOL_KEY = "entryProtocolPolicy";

	 public static final String REQUIRE_JMS_KEY = "requireJMS";

	 public static final String INPUT_ENVELOPE="inputEnvelope";
		 
	 public static final String PREFLIGHT_CORS_RESPONSE = "preflightCORSResponse";
		
	 public static final String VALIDATE_ORIGIN_HEADER = "validateOriginHeader";

	 public static final String VALIDATE_TRANSPORT_PROTOCOL_AGAINST_EG_PORT = "validateTransportProtocolAgainstEGPort";

	 public static final String SPACE = " ";

	 public static final String SOAP_TO_REST_REMOVE_WHITESPACES = "pg.soapToRest.removeWhitespaces";

	 /**
	  * Not final, so unlike the final fields it is not a compile-time constant: callers read it at
	  * run time and any code may assign it. The trailing dot lets a name be appended, so adding
	  * 'mystore' gives 'wm.security.keystore.mystore'.
	  */
	 public static String KEY_STORE_PASSWORD_HANDLE_PREFIX = "wm.security.keystore.";

	 public static String KEY_TRUSTSTORE_PASSWORD_HANDLE_PREFIX  = "wm.security.truststore.";

	 public static final String METRICS_TIMER = "metrics.timer";

	 public static final String NATIVE_SERVICE_ERROR = "native.service.error";

	 public static final String RUNTIME_POLICY_ERROR = "runtime.policy.error";

	 /**
	  * Not final; MTOM_STREAMING_ENABLE_KEY below is built from it once, when the class is
	  * initialized.
	  */
	 public static String MTOM_STREAMING_KEY_PREFIX = "watt.server.SOAP.MTOMStreaming.";

	 /**
	  * Evaluates to 'watt.server.SOAP.MTOMStreaming.enable' at class initialization, and assigning
	  * a new prefix later does not change it. It must stay below the prefix, since a simple-name
	  * reference to a field declared further down is an illegal forward reference.
	  */
	 public static String MTOM_STREAMING_ENABLE_KEY = MTOM_STREAMING_KEY_PREFIX + "enable";

	 /**
	  * A String, not a boolean, for which Boolean.parseBoolean gives false; it is non-final and
	  * separate from FALSE, though the two hold equal text.
	  */
	 public static String MTOM_STREAMING_ENABLE_DEFAULT_VALUE = "false";
	 
	 public static final String ENABLE_BULKHEAD = "enableBulkhead";

	 public static final String BULKHEAD_COUNT_PROPERTY = "bulkhead.count.incremented";

	 public static final String BULKHEAD_CUSTOM_STATUS_CODE = "pg.bulkhead.statusCode";

	 public static final String BULKHEAD_CUSTOM_STATUS_MSG = "pg.bulkhead.statusMessage";
	 
	 /**
	  * Standard HTTP header whose value is either a number of seconds or an HTTP date.
	  */
	 public static final String BULKHEAD_RETRY_AFTER = "Retry-After";
	 
	 public static final String IS_CALLBACK_REQUEST = "isCallbackRequest";

	 /**
	  * Includes the colon, so the rest of a value starts at CALLBACK_PREFIX.length(), which is 9:
	  * for 'callback:abc', substring(9) gives 'abc'.
	  */
	 public static final String CALLBACK_PREFIX = "callback:";

	 public static final String BULKHEAD_POLICY = "Enable Bulkhead";

	 public static final String TRANSPORT = "transport";
}
