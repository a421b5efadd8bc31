/*
 * Holds one flat set of string constants that other gateway code uses as keys, identifiers and
 * literal values: configuration and property keys, service names, content types, file extensions,
 * policy and rule parameter names, destination settings, search-cluster API terms and endpoint URL
 * placeholders. Nothing here has behaviour or mutable state, and every field declared in this
 * class is a static final String. All of them are literals except one concatenation, so each is a
 * compile-time constant that javac copies into every class reading it; a changed value only takes
 * effect in classes recompiled against it. Several distinct fields hold equal values, so a
 * comparison against either one matches the same input.
 */
package com.zallador.pg.utils;

/**
 * Being final, the class cannot be subclassed. Its static fields, together with those inherited
 * from RuntimeConstants, are reached through the GatewayConstants name. A field declared here with
 * the same name as one in RuntimeConstants would hide the inherited one for callers that go
 * through this class.
 */
public final class GatewayConstants extends RuntimeConstants {

    /**
     * Keys are matched as exact strings, and these values mix hyphenated, dotted and mixed-case
     * styles, so mapper-size and mapper.size would be two different keys. A lookup has to copy the
     * value exactly or use the constant itself.
     */
    public static final String MAPPER_SIZE = "mapper-size";
    public final static String APIGATEWAY_HOME_URI_PROPERTY = "apigateway.home.uri";
    public final static String PG_SPRING_CONFIG_FILE_PATH = "pg.spring.config.file";
    public final static String IS_USER = "is.currentUser";
    /**
     * A relative path with no leading slash, so where it resolves depends on the API that opens
     * it: file APIs resolve it against the working directory, while class-loader resource lookups
     * resolve it from the classpath root. The properties file name below has no directory at all.
     */
    public final static String DEFAULT_CONFIG_FILE = "resources/springbeans.xml";
    public final static String DEFAULT_PROPERTIES_FILE = "pg-config.properties";
    public final static String SESSION_ID = "API-Gateway.Session.ID";
    /**
     * Five characters long, so code that strips this prefix from an identifier starts at index 5;
     * for example, APIGW-42 becomes -42 after substring(5).
     */
    public final static String MED_CORRELATION_ID_PREFIX = "APIGW";
    public final static String DYNAMIC_URL_PROPERTY = "pg.dynamicURL";
    /**
     * A placeholder matched as literal text. Passing it to a regular-expression API such as
     * replaceAll would need the same escaping the REGEX_ constants further down apply, because $,
     * { and } are regex syntax.
     */
    public final static String DYNAMIC_ROUTE_TOKEN = "${sys:dyn-Endpoint}";
    public final static String IDENTITY_CONTEXT = "gateway.identityContext";
    public final static String CANDIDATE_APPLICATIONS = "gateway.candidateApplications";
    public final static String IDENTIFIED_RESOURCE = "gateway.identifiedResource";
    public final static String IDENTIFIED_METHOD = "gateway.identifiedMethod";
    /**
     * Five characters with its colon, so for a key like uddi:abc, startsWith(UDDI_PREFIX) is true
     * and substring(UDDI_PREFIX.length()) yields abc.
     */
    public final static String UDDI_PREFIX = "uddi:";
    public final static String API_ID = "apiId";
    public final static String JMS_PROVIDER_ALIAS_PROPERTY = "transport.jms.entry.isalias";
    /**
     * Bare lowercase media types with no parameters. A header such as application/json;
     * charset=UTF-8 does not equal STR_APPLICATION_JSON; splitting on STR_SEMI_COLON and trimming
     * the first part gives a value that does.
     */
    public final static String STR_APPLICATION_JSON = "application/json";
    public final static String STR_APPLICATION_FORM_ENCODED = "application/x-www-form-urlencoded";
    public final static String STR_APPLICATION_MULTIPART_FORM_DATA = "multipart/form-data";
    public final static String STR_APPLICATION_XML = "application/xml";
    public final static String STR_APPLICATION_SOAP_XML = "application/soap+xml";

    /**
     * Boolean.parseBoolean accepts TRUE in any letter case, but equals(STR_TRUE) matches only the
     * lowercase form, so the two checks disagree on input such as True.
     */
    public final static String STR_TRUE = "true";
    /**
     * Format and area names, all lowercase. String equals is case-sensitive, so a check against
     * STR_OPEN_API does not match OpenAPI unless the input is lower-cased first.
     */
    public final static String STR_SWAGGER = "swagger";
    public final static String STR_OPEN_API = "openapi";
    public final static String STR_API_GATEWAY = "apigateway";
    public final static String STR_MQTT = "mqtt";
    public final static String STR_SCHEMA = "schema";
    public final static String STR_API_DEFINITION = "apiDefinition";
    public static final String STR_NEW_API_VERSION = "newApiVersion";
    public final static String LOGS = "logs";

    public static final String SOAP_XML_SCHEMA = "soap.xml.schema";
    public static final String STR_IS_ACTIVE = "isActive";
    public static final String STR_API_NAME = "apiName";
    public static final String STR_API_VERSION = "apiVersion";
    public static final String STR_VERSIONS = "versions";
    public static final String STR_TRACING_ENABLED = "tracingEnabled";

    /**
     * These values are the names under which password handles are looked up, not passwords. The
     * two styles, upper-case names here and dotted names further down, are both matched exactly as
     * written.
     */
    public final static String EXTERNAL_ES_LOG_AGGREGATION_PASSWORD_HANDLE = "EXTERNAL_ES_LOG_AGGREGATION_PASSWORD_HANDLE";
    public final static String LDAP_DIRECTORY_PASSWORD_HANDLE = "LDAP_DIRECTORY_PASSWORD_HANDLE";
    public final static String CORE = "core";
    public final static String RUNTIME = "runtime";

    public final static String STR_HEADER = "header";
    public final static String STR_BODY = "body";
    public final static String STR_FORMDATA = "formdata";
    /**
     * Same text as STR_APPLICATION_FORM_ENCODED and STR_APPLICATION_MULTIPART_FORM_DATA above, so
     * either constant works in a comparison. Changing one of them does not change the other.
     */
    public final static String STR_APP_FORM_URLENCODED = "application/x-www-form-urlencoded";
    public final static String STR_MULTIPART_FORMDATA = "multipart/form-data";
    public final static String STR_REST = "rest";
    public final static String STR_ODATA = "odata";
    public final static String STR_RAML = "raml";
    /**
     * Extensions are held without a leading dot, so a caller takes the text after the last
     * STR_DOT: api.yaml gives yaml. Both yaml and yml are present, so an extension check that
     * means YAML has to accept both.
     */
    public final static String STR_JSON = "json";
    public final static String STR_YAML = "yaml";
    public final static String STR_YML = "yml";
    public final static String STR_GRAPHQL = "graphql";
    public final static String STR_GRAPHQLS = "graphqls";
    public final static String STR_ZIP = "zip";

    public final static String STR_DOUBLE = "double";
    public final static String STR_FILE = "file";
    public final static String STR_BINARY = "binary";
    public final static String STR_UUID = "uuid";
    public final static String STR_BYTE = "byte";
    /**
     * When these are passed to String.split they are read as regular expressions. STR_DOT then
     * matches every character: api.yaml.split(STR_DOT) returns an empty array, while
     * Pattern.quote(STR_DOT) splits it into api and yaml. The colon, comma, semicolon and slash
     * have no special regex meaning.
     */
    public final static String STR_ID_SEPERATOR = ":";
    public final static String STR_DOT = ".";
    public final static String STR_COMMA = ",";
    public final static String STR_SEMI_COLON = ";";
    public final static String STR_FORWARD_SLASH = "/";
    /**
     * The Java literal holds a single backslash character. As a regex it is an incomplete escape,
     * so split(STR_BACKWARD_SLASH) throws PatternSyntaxException; splitting on it needs
     * Pattern.quote or the four-character literal.
     */
    public final static String STR_BACKWARD_SLASH = "\\";
    /**
     * A line feed only. Text with carriage-return line endings split on this keeps a trailing
     * carriage return on each line.
     */
    public final static String STR_NEWLINE = "\n";

    /**
     * Lowercase level names. An exact equals against an upper-case level such as INFO fails unless
     * one side is case-folded.
     */
    public final static String STR_INFO = "info";
    public final static String STR_WARN = "warn";
    public final static String STR_DEBUG = "debug";
    public final static String STR_FATAL = "fatal";
    public final static String STR_TRACE = "trace";

    /**
     * Local names of WSDL, WS-Addressing and WS-Policy elements and attributes. XML names are
     * case-sensitive, so the mixed capitalisation (UsingAddressing next to operation and portType)
     * has to stay exactly as written for element lookups to match.
     */
    public final static String STR_BINDING = "binding";
    public final static String STR_USING_ADDRESSING = "UsingAddressing";
    public final static String STR_ENDPOINT_REFERENCE = "EndpointReference";
    public final static String STR_POLICY_REFERENCE = "PolicyReference";
    public final static String STR_USING_POLICY = "UsingPolicy";
    public final static String STR_POLICY_URIs = "PolicyURIs";
    public final static String STR_POLICY = "Policy";
    public final static String STR_ANONYMOUS = "Anonymous";
    public final static String STR_ACTION = "Action";
    public final static String STR_OPERATION = "operation";
    public final static String STR_INPUT = "input";
    public final static String STR_PORT_TYPE = "portType";
    public static final String STR_TRANSPORT = "transport";
    public static final String STR_PORT = "port";

    /**
     * soap and soap12 are short binding names, whereas SOAP_11 and SOAP_12 are display strings
     * containing a space and a dot. The two groups never compare equal, so code has to pick the
     * form that matches its input.
     */
    public static final String STR_SOAP = "soap";
    public static final String STR_WSDL = "wsdl";
    public static final String STR_SOAP12 = "soap12";
    public static final String SOAP_11 = "SOAP 1.1";
    public static final String SOAP_12 = "SOAP 1.2";
    /**
     * Lowercase switch values. As with STR_TRUE, ON matches only on, not On or ON, under equals.
     */
    public static final String ON = "on";
    public static final String OFF = "off";
    public static final String ENABLED = "enabled";
    public static final String PARAM_HEADER_KEY = "headerKey";
    public static final String PARAM_HEADER_VALUE = "headerValue";
    public final static String API_GATEWAY = "API Gateway";
    public final static String GATEWAY = "gateway";
    public final static String ANALYTICS = "analytics";
    public final static String SETTING_REFRESH_INTERVAL = "index.refresh_interval";


    /**
     * ANONYMOUS holds the same text as STR_ANONYMOUS. ACL_DEFAULT, DEFAULT_USERNAME and
     * DEFAULT_GATEWAY_ENDPOINT_DISPLAY_NAME all equal Default, so a comparison cannot tell these
     * roles apart by value alone.
     */
    public final static String ANONYMOUS = "Anonymous";
    public final static String ACL_ADMINISTRATORS = "Administrators";
    public final static String USER_ADMINISTRATOR = "Administrator";
    public final static String ACL_DEFAULT = "Default";
    public final static String WMAPIGATEWAY = "WmAPIGateway";
    /**
     * These values put a folder and a name on either side of a colon, whereas the pub. values
     * below are dotted folder paths with no colon. Joining a folder and a name with
     * STR_ID_SEPERATOR produces the colon form.
     */
    public final static String APIGATEWAY_STARTUP = "apigateway:startup";
    public final static String API_GATEWAY_GATEWAY_CLIENT = "apigateway:gatewayClient";
    public final static String API_GATEWAY_SMTP_CLIENT = "apigateway:smtpClient";

    public final static String API_GATEWAY_PUB_CTXVAR_SERVICE = "pub.apigateway.ctxvar";
    public final static String API_GATEWAY_PUB_EG_SERVICE = "pub.apigateway.eg";
    public final static String API_GATEWAY_PUB_OAUTH2_SERVICE = "pub.apigateway.oauth2";
    public final static String API_GATEWAY_PUB_MED_OAUTH2_SERVICE = "pub.mediator.oauth2";
    /**
     * Underscore-separated keys, unlike the dotted property keys elsewhere in this class, and
     * matched exactly. LOCAL_AUTH_SERVER is a lowercase value, not a key.
     */
    public static final String PG_OAUTH_ISHTTPS = "pg_oauth2_isHTTPS";
    public static final String PG_OAUTH_CREATE_DEFAULT_SCOPES = "pg_oauth2_createDefaultScopes";
    public final static String LOCAL_AUTH_SERVER = "local";
    public final static String API_GATEWAY_PUB_CSCOMMUNICATION_SERVICE = "pub.apigateway.csCommunications";
    public final static String API_GATEWAY_PUB_PROVIDER_SPECIFICATION_SERVICE = "pub.apigateway.providerspecification";
    public final static String API_GATEWAY_API_DEPLOYER_SERVICE = "mediator.integration:Deployer";

    /**
     * Both are dotted names; the cluster one sits under a longer path. Neither carries a colon and
     * operation part.
     */
    public final static String API_GATEWAY_HEALTH_CHECK = "apigateway.health";
    public final static String API_GATEWAY_CLUSTER_HEALTH_CHECK = "apigateway.cloud.health.clusterHealth";

    /**
     * A dotted name under the apigateway folder, in the same style as the health-check names
     * above.
     */
    public static final String QUIESCE_MODE_DUMMY_SERVICE = "apigateway.quiesce.all.dummy";
    public final static String API_GATEWAY_PKG_HOME = "APIGW_PKG_HOME";
    public final static String STARTUP_HANDLER = "startupHandler";
    public static final String CONFIG = "config";

    public final static String PARAMNAME_KERBEROSTOKENASSERTION = "kerberosTokenAssertion";
    public final static String PARAMNAME_JWTAUTH = "jwtAuth";
    public final static String PARAMNAME_OAUTH2 = "oAuth2";

    public final static String PARAMNAME_SERVICEPRINCIPALNAMEFORM = "servicePrincipalNameForm";
    public final static String PARAMNAME_SERVICEPRINCIPALNAME = "servicePrincipalName";
    public final static String PARAMNAME_SERVICEPRINCIPALPASSWORD = "servicePrincipalPassword";

    public final static String PARAMNAME_VALIDATE_APISPEC = "validateAPISpec";
    /**
     * Rule-type values are upper case (ALERT, DENY) while the move values are lower case (moveup,
     * movedown), so each has to be compared in its own case. STR_QUOTA is capitalised, whereas
     * QUOTA_POLICY_ACTION_PARAM_EXTENDED_KEY further down is lowercase quota.
     */
    public final static String STR_PARAM_DYN_ROUTE_TO = "dynRouteTo";
    public final static String STR_QUOTA = "Quota";
    public final static String STR_PARAM_ALERT_OPTION = "alertOption";
    public final static String STR_PARAM_STORED_RULE_TYPE = "storedRuleType";
    public final static String STR_PARAM_RULE_TYPE = "ruleType";
    public final static String STR_PARAM_RULE_ACTION = "action";
    public final static String STR_EG_RULE_TYPE_ALERT = "ALERT";
    public final static String STR_EG_RULE_TYPE_DENY = "DENY";
    public final static String STR_EG_RULE_MOVE_UP = "moveup";
    public final static String STR_EG_RULE_MOVE_DOWN = "movedown";
    public final static String STR_PARAM_DYNAMIC_RULE = "dynamicRule";
    /**
     * Policy and parameter names in camelCase; data masking and transformation have separate names
     * for the request, response and fault stages, and each is matched exactly.
     */
    public final static String CONTENT_BASED_ROUTING = "contentBasedRouting";
    public final static String EVALUATE_POLICY = "evaluatePolicy";
    public final static String PAYLOAD_IDENTIFIER = "payloadIdentifier";
    public final static String REQUEST_DATAMASKING_POLICY = "requestDataMasking";
    public final static String RESPONSE_DATAMASKING_POLICY = "responseDataMasking";
    public final static String FAULT_DATAMASKING_POLICY = "faultDataMasking";
    public final static String REQUEST_TRANSFORMATION_POLICY = "requestTransformation";
    public final static String RESPONSE_TRANSFORMATION_POLICY = "responseTransformation";
    public final static String THROTTLE_POLICY = "throttle";
    public final static String STR_CONSUMER_IDS = "consumerIds";
    public static final String STR_ANYCONSUMER = "AnyConsumer";

    /**
     * JSON, YAML, YML and ZIP repeat the values of STR_JSON, STR_YAML, STR_YML and STR_ZIP, so the
     * two sets can be used interchangeably in comparisons.
     */
    public static final String JSON = "json";
    public static final String YAML = "yaml";
    public static final String YML = "yml";
    public static final String ZIP = "zip";
    /**
     * Folder-style values (IS_SERVICE_SERVER_NET, PACKAGE_LISTENER, PACKAGE_PORTS, PORT_ACCESS)
     * carry no operation part, while the camelCase values below are bare operation names.
     * GET_PASSWORD_SETTINGS already holds both parts separated by a colon, the shape that
     * PACKAGE_LISTENER + STR_ID_SEPERATOR + ADD_LISTENER would also produce.
     */
    public static final String IS_SERVICE_SERVER_NET = "wm.server.net";
    public static final String ADD_HOST_FOR_IP_RULE = "ipRuleAdd";
    public static final String DELETE_HOST_FOR_IP_RULE = "ipRuleDelete";
    public static final String GET_IP_RULE_LIST = "ipRuleList";
    public static final String CHANGE_IP_ACCESS_TYPE = "changeIPAccessType";
    public static final String PACKAGE_LISTENER = "wm.server.net.listeners";
    public static final String PACKAGE_PORTS = "wm.server.ports";
    public static final String LIST_LISTENERS = "listListeners";
    public static final String GET_PRIMARY_LISTENER = "getPrimaryListener";
    public static final String PRIMARY = "primary";
    public static final String ADD_LISTENER = "addListener";
    public static final String UPDATE_LISTENER = "updateListener";
    public static final String UPDATE_API_GW_LISTENER = "updateApiGatewayListener";
    public static final String SET_PRIMARY_LISTENER = "setPrimaryListener";
    public static final String ENABLE_LISTENER = "enableListener";
    public static final String DISABLE_LISTENER = "disableListener";
    public static final String PORT_ACCESS = "wm.server.portAccess";
    public static final String GET_PASSWORD_SETTINGS = "wm.server.query:getPasswordSettings";
    public static final String SET_PORT_TYPE = "setType";
    /**
     * The leading dollar sign is part of the key. Used as a regex it would act as an end-of-input
     * anchor, so it is matched literally or escaped first.
     */
    public static final String RESOURCE_ID = "$resourceID";
    public static final String PACKAGE = "pkg";
    public static final String OLD_PACKAGE = "oldPkg";
    public static final String ACCESS_MODE = "accessMode";
    public static final String IP_ACCESS_MODE = "ipAccessMode";
    public static final String ACCESS_MODE_VALUE_ALLOW = "allow";
    public static final String LISTENER_KEY = "listenerKey";
    public static final String INTERNAL_LISTENER_KEY = "internalListenerKey";
    public static final String INTERNAL_PORT_DESCRIPTION = "internalPortDescription";
    public static final String NEW_LISTENER_KEY = "newlistenerKey";
    public static final String LISTENER_TYPE = "listenerType";
    public static final String LISTENER_TYPE_REINVOKE = "revinvoke";
    public static final String STATUS = "status";
    public static final String GET_LISTENER = "getListener";
    public static final String DELETE_LISTENER = "deleteListener";
    public static final String STRING_ENABLE = "enable";
    public static final String STRING_DISABLE = "disable";
    public static final String CONFIG_ID = "configId";
    /**
     * The standard certificate type name that java.security.cert.CertificateFactory.getInstance
     * accepts. Spelling or case changes make that call throw CertificateException.
     */
    public static final String STR_X509 = "X.509";
    public static final String INTERNAL_PORT = "internalPort";
    public static final String INTERNAL_SSL = "internalSsl";
    public static final String INTERNAL_ENABLE = "internalEnable";
    public static final String INTERNAL_PKG = "internalPkg";
    public static final String INTERNAL_CLIENT_AUTH = "internalClientAuth";
    public static final String INTERNAL_BIND_ADDRESS = "internalBindAddress";
    public static final String INTERNAL_KEY_STORE = "internalkeyStore";
    public static final String INTERNAL_TRUST_STORE = "internaltrustStore";
    public static final String INTERNAL_ALIAS = "internalalias";
    public static final String INTERNAL_PORT_ALIAS = "internalPortAlias";
    public static final String ADD_INTERNAL_PORTS = "addInternalPorts";
    public static final String PORT_ALIAS = "portAlias";
    /**
     * Each prefix ends with @. Appending a value such as 5555 gives HTTPListener@5555, and because
     * the HTTP and HTTPS prefixes differ, a key's kind can be told from its start with startsWith.
     */
    public static final String HTTP_LISTENER_PREFIX = "HTTPListener@";
    public static final String HTTPS_LISTENER_PREFIX = "HTTPSListener@";
    public static final String PORT_USER_NAME = "username";
    public static final String PORT_PASSWORD = "password";
    public static final String ALLOW_INVALID_LISTENER = "allow-invalid-listener";
    public static final String KERBEROS_SETTINGS = "kerberosSettings";
    public static final String CLIENT_PASSWORD = "clientPassword";
    public static final String KRB_CLIENT_PASSWORD = "krbClientPassword";
    public static final String RETYPE_KRB_CLIENT_PASSWORD = "retype_krbClientPassword";
    public static final String MEDIATOR_INBOUND_BASIC = "MEDIATOR_INBOUND_BASIC";
    public static final String DEFAULT_USERNAME = "Default";
    /**
     * Dotted server property names, looked up by exact key. DEFAULT_DIRECTIVES below holds a value
     * in the comma-separated form.
     */
    public static final String WATT_PROPERTY_SKIP_FOR_MEDIATOR = "watt.server.auth.skipForMediator";
    public static final String WATT_PROPERTY_MEDIATOR_DIRECTIVES = "watt.server.mediator.directives";
    /**
     * Five entries with no spaces. Splitting on STR_COMMA gives ws, mediator, gateway, callback
     * and gql, so no trimming is needed, and a list that adds spaces after the commas would need
     * trimming before comparison.
     */
    public static final String DEFAULT_DIRECTIVES = "ws,mediator,gateway,callback,gql";
    public static final String WATT_PROPERTY_PUB_CLIENT_SKIP_EXCEPTION_FOR_401 = "watt.net.http401.throwException";
    public static final String WATT_PROPERTY_PUB_CLIENT_SKIP_EXCEPTION_FOR_501_TO_599 = "watt.net.http501-599.throwException";
    /**
     * Identifiers of destination configurations, each in camelCase and each distinct, so any of
     * them can serve as a unique key for its configuration.
     */
    public static final String AUDITLOG_DESTINATION_CONFIG = "auditlogDestinationConfig";
    public static final String JDBC_DESTINATION_CONFIG = "jdbcDestinationConfig";
    public static final String PORTAL_DESTINATION_CONFIG = "apiPortalDestinationConfig";
    public static final String DES_DESTINATION_CONFIG = "desDestinationConfig";
    public static final String CS_SNMP_DESTINATION_CONFIG = "centraSiteDestinationSNMPConfig";
    public static final String CS_UDDI_DESTINATION_CONFIG = "centraSiteDestinationCommunicationConfig";
    public static final String CS_DESTINATION_EVENTS_CONFIG = "centraSiteDestinationEventsConfig";
    public static final String SNMP_DESTINATION_CONFIG = "snmpDestinationConfig";
    public static final String EMAIL_DESTINATION_CONFIG = "emailDestinationConfig";
    public static final String CLOUD_CONFIG = "cloudConfig";
    public static final String ES_DESTINATION_CONFIG = "elasticsearchDestinationConfig";
    public static final String ANALYTICS_DS_DESTINATION_CONFIG = "analyticsDataStoreDestinationConfig";
    /**
     * Underscore keys for cloud settings; CLOUD_TENANT_ID follows the same style.
     */
    public static final String CLOUD_CONFIG_CLOUD_ENABLED = "auth_cloud_enabled";
    public static final String CLOUD_CONFIG_REDIRECT_URL = "auth_cloud_redirect";
    public static final String CLOUD_CONFIG_ASSERTION_URL = "cloud_assertion_endpoint";
    public static final String CLOUD_TENANT_ID = "integration_cloud_tenant_id";
    /**
     * Per-destination field names. hostName, port, userName and password recur across the search,
     * SNMP, UDDI, email and analytics destinations, so these values only stay apart if each
     * destination's fields are held in its own map or object.
     */
    public static final String ES_DESTINATION_SEND_ERROR_EVENT = "sendErrorEvent";
    public static final String ES_DESTINATION_SEND_LC_EVENT = "sendLifecycleEvent";
    public static final String ES_DESTINATION_SEND_PV_EVENT = "sendPolicyViolationEvent";
    public static final String ES_DESTINATION_SEND_PF = "sendPerformanceMetrics";
    public static final String ES_DESTINATION_PF_INTERVAL = "metricsPublishInterval";
    public static final String ES_DESTINATION_HOST = "hostName";
    public static final String ES_DESTINATION_PORT = "port";
    public static final String ES_DESTINATION_PROTOCOL = "protocol";
    public static final String ES_DESTINATION_USER_NAME = "userName";
    /**
     * Upper-case result values; a lowercase success string does not equal SUCCESS.
     */
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILED = "FAILED";
    public static final String CS_SNMP_DESTINATION_SEND_TRAP = "sendTRAPsToCentrasite";
    public static final String CS_SNMP_DESTINATION_HOST = "hostName";
    public static final String CS_SNMP_DESTINATION_PORT = "port";
    public static final String CS_SNMP_DESTINATION_TRANSPORT = "transport";
    public static final String CS_SNMP_DESTINATION_USER_NAME = "userName";
    public static final String CS_SNMP_DESTINATION_AUTH_PWD = "authorizationPassword";
    public static final String CS_SNMP_DESTINATION_AUTH_PROTOCOL = "authorizationProtocol";
    public static final String CS_SNMP_DESTINATION_PRIVACY_PWD = "privacyPassword";
    public static final String CS_SNMP_DESTINATION_PRIVACY_PROTOCOL = "privacyProtocol";
    public static final String CS_UDDI_PROTOCOL = "protocol";
    public static final String CS_UDDI_HOST = "hostName";
    public static final String CS_UDDI_TARGET = "targetName";
    public static final String CS_UDDI_PORT = "UDDIPort";
    public static final String CS_UDDI_USERNAME = "userName";
    public static final String CS_UDDI_PWD = "password";
    /**
     * Dotted pg. property keys, unlike the camelCase field names around them. They name tuning
     * values such as timeouts and thread counts, which are read through property lookups by these
     * exact strings.
     */
    public static final String CS_UDDI_CLIENT_TIMEOUT = "pg.uddiClient.uddiClientTimeout";
    public static final String CS_UDDI_CLIENT_PUBLISH_MAX_THREADS = "pg.uddiClient.publish.maxThreads";
    public static final String CS_DESTINATION_TRUST_STORE_NAME = "truststoreName";
    public static final String CS_DESTINATION_KEY_STORE_NAME = "keystoreName";
    public static final String CS_DESTINATION_KEY_STORE_ALIAS_NAME = "keystoreAlias";
    public static final String CS_GATEWAY_ASSET_ID = "gatewayAssetId";
    public static final String SNMP_DESTINATION_SEND_TRAP = "sendTRAPs";
    public static final String SNMP_DESTINATION_TARGET_TYPE = "snmpTargetType";
    public static final String SNMP_DESTINATION_HOST = "hostName";
    public static final String SNMP_DESTINATION_PORT = "port";
    public static final String SNMP_DESTINATION_TRANSPORT = "transport";
    public static final String SNMP_DESTINATION_USER_NAME = "userName";
    public static final String SNMP_DESTINATION_USE_AUTH = "useAuth";
    public static final String SNMP_DESTINATION_AUTH_PWD = "authPassword";
    public static final String SNMP_DESTINATION_AUTH_PROTOCOL = "authProtocol";
    public static final String SNMP_DESTINATION_USE_PRIVACY = "usePrivacy";
    public static final String SNMP_DESTINATION_PRIVACY_PWD = "privacyPassword";
    public static final String SNMP_DESTINATION_PRIVACY_PROTOCOL = "privacyProtocol";
    public static final String SNMP_DESTINATION_COMMUNITY_NAME = "communityName";
    public static final String SNMP_DESTINATION_SEND_ERROR_EVENT = "sendErrorEvent";
    public static final String SNMP_DESTINATION_SEND_LC_EVENT = "sendLifecycleEvent";
    public static final String SNMP_DESTINATION_SEND_PV_EVENT = "sendPolicyViolationEvent";
    public static final String SNMP_DESTINATION_SEND_PF = "sendPerformanceMetrics";
    public static final String SNMP_DESTINATION_PF_INTERVAL = "metricsPublishInterval";
    public static final String EMAIL_DESTINATION_SMTP_HOST = "smtpServer";
    public static final String EMAIL_DESTINATION_PORT = "port";
    public static final String EMAIL_DESTINATION_USERNAME = "userName";
    public static final String EMAIL_DESTINATION_PASSWORD = "password";
    public static final String EMAIL_DESTINATION_TLS = "tls";
    public static final String EMAIL_DESTINATION_TRUSTSTORE = "truststoreAlias";
    public static final String EMAIL_DESTINATION_INTERNAL_EMAIL = "internalEmail";
    public static final String EMAIL_DESTINATION_SERVICE_EMAIL = "serviceEmail";
    public static final String EMAIL_DESTINATION_CHARSET = "defaultEmailCharset";
    public static final String EMAIL_DESTINATION_FROM = "fromEmail";
    public static final String EMAIL_DESTINATION_TEST_RECIPIENT = "testRecipient";
    /**
     * Dotted handle names under which passwords are stored and fetched. The values are lookup
     * keys, not the passwords themselves.
     */
    public static final String GATEWAY_EMAIL_DESTINATION_PASSWORD_HANDLE = "gateway.destination.email.handle";
    public static final String LDAP_CONFIG_PASSWORD_HANDLE = "ldap.config.password.handle";
    public static final String AUDITLOG_DESTINATION_LOGGER_NAME = "name";
    public static final String AUDITLOG_DESTINATION_IS_ENABLED = "enabled";
    /**
     * The stored key differs from the field name here: AUDITLOG_DESTINATION_IS_DATABASE is the key
     * destination and AUDITLOG_DESTINATION_IS_ASYNC is the key mode, so a search by key text finds
     * these fields only through their values.
     */
    public static final String AUDITLOG_DESTINATION_IS_DATABASE = "destination";
    public static final String AUDITLOG_DESTINATION_IS_ASYNC = "mode";
    public static final String AUDITLOG_DESTINATION_IS_GUARANTEED = "guaranteed";
    public static final String AUDITLOG_DESTINATION_MAX_QUEUE_SIZE = "maximumQueueSize";
    public static final String AUDITLOG_DESTINATION_MAX_RETRIES = "maximumRetries";
    public static final String AUDITLOG_DESTINATION_RETRY_WAIT = "waitBetweenRetries";
    public static final String ANALYTICS_DS_DESTINATION_HOST = "hostName";
    public static final String ANALYTICS_DS_DESTINATION_PORT = "port";
    public static final String ANALYTICS_DS_DESTINATION_PROTOCOL = "protocol";
    public static final String ANALYTICS_DS_DESTINATION_USER_NAME = "userName";
    public static final String ANALYTICS_DS_DESTINATION_PASSWORD = "password";
    public static final String ANALYTICS_DS_DESTINATION_KEYSTORE_PASSWORD = "keystorePassword";
    public static final String ANALYTICS_DS_DESTINATION_TRUSTSTORE_PASSWORD = "truststorePassword";
    public static final String GATEWAY_ANALYTICS_DS_DESTINATION_PASSWORD_HANDLE = "gateway.destination.analytics.ds.handle";
    public static final String GATEWAY_ANALYTICS_DS_DESTINATION_KEYSTORE_PASSWORD_HANDLE = "gateway.destination.analytics.ds.keystorepwd.handle";
    public static final String GATEWAY_ANALYTICS_DS_DESTINATION_TRUSTSTORE_PASSWORD_HANDLE = "gateway.destination.analytics.ds.truststorepwd.handle";
    /**
     * Monitorpolicy has a lower-case p while MONITOR and SLA are capitalised words; each matches
     * only its exact spelling.
     */
    public static final String MONITOR_POLICY = "Monitorpolicy";
    public static final String MONITOR = "Monitor";
    public static final String SLA = "Sla";
    public static final String EMAIL_DESTINATION_MSP_SUBJECT = "monitorSPSubject";
    public static final String EMAIL_DESTINATION_MSP_CONTENT = "monitorSPContent";
    public static final String EMAIL_DESTINATION_MSLA_SUBJECT = "monitorSLASubject";
    public static final String EMAIL_DESTINATION_MSLA_CONTENT = "monitorSLAContent";
    public static final String EMAIL_DESTINATION_THROTTLING_SUBJECT = "throttlingSubject";
    public static final String EMAIL_DESTINATION_THROTTLING_CONTENT = "throttlingContent";
    public static final String EMAIL_DESTINATION_USER = "user";
    public static final String EMAIL_DESTINATION_PWD = "password";
    public static final String EMAIL_DESTINATION_TO_MAIL_ADDRESSES = "emailAddresses";

    /**
     * Subject and content keys come in pairs, one pair per alert type (monitor policy, SLA,
     * throttling, log invocation).
     */
    public static final String EMAIL_DESTINATION_LOGINVOCATION_SUBJECT = "logInvocationSubject";
    public static final String EMAIL_DESTINATION_LOGINVOCATION_CONTENT = "logInvocationContent";

    /**
     * Field names reused from other destinations (password, authorizationPassword,
     * privacyPassword); each pairs with one of the handle names just below.
     */
    public static final String CS_COMM_DESTINATION_PASSWORD = "password";
    public static final String CS_SNMP_DESTINATION_AUTH_PASSWORD = "authorizationPassword";
    public static final String CS_SNMP_DESTINATION_PRIVACY_PASSWORD = "privacyPassword";
    public static final String GATEWAY_CS_DESTINATION_PASSWORD_HANDLE = "gateway.destination.cs.handle";
    public static final String GATEWAY_CS_SNMP_DESTINATION_AUTHPASSWORD_HANDLE = "gateway.destination.snmp.authpwd.handle";
    public static final String GATEWAY_CS_SNMP_DESTINATION_PRIVCACYPASSWORD_HANDLE = "gateway.destination.snmp.privacepwd.handle";

    /**
     * Underscore keys with an apig_ prefix, matched exactly like the other mixed-style keys.
     */
    public static final String APIG_SIE_FLUSH_INTERVAL = "apig_Sie_flushInterval";
    public static final String APIG_SIE_FLUSH_THRESHOLD = "apig_Sie_flushThreshold";
    public static final String APIG_REST_SERVICE_REDIRECT = "apig_rest_service_redirect";
    public static final String SET_DEFAULT_CONTENT_TYPE = "setDefaultContentType";
    public static final String INVOKE_ESB_AS_USER = "invokeESB_asUser";
    /**
     * Dotted pg.cs and pg.snmp property keys for connection, retry, timeout and size tuning. Each
     * name is distinct even where the final segment repeats, so the full path is what identifies a
     * setting.
     */
    public static final String CS_SNMP_TARGET_CONN_TIMEOUT = "pg.cs.snmpTarget.connTimeout";

    public static final String CS_SNMP_TARGET_BASE64_ENCODED = "pg.cs.snmpTarget.base64Encoded";
    public static final String CS_SNMP_TARGET_RETRIES = "pg.cs.snmpTarget.retries";

    public static final String CS_SNMP_TARGET_SEND_TIMEOUT = "pg.cs.snmpTarget.sendTimeOut";
    public static final String CS_SNMP_TARGET_MAX_REQ_SIZE = "pg.cs.snmpTarget.maxRequestSize";

    public static final String SNMP_CUSTOM_TARGET_CONN_TIMEOUT = "pg.snmp.customTarget.connTimeout";
    public static final String SNMP_SENDER_DELAY = "pg.3pSnmpSender.sendDelay";

    public static final String SNMP_USER_TARGET_RETRIES = "pg.snmp.userTarget.retries";
    public static final String SNMP_USER_TARGET_SEND_TIMEOUT = "pg.snmp.userTarget.sendTimeOut";
    public static final String SNMP_USER_TARGET_MAX_REQ_SIZE = "pg.snmp.userTarget.maxRequestSize";

    public static final String SNMP_COMMUNITY_TARGET_BASE64_ENCODED = "pg.snmp.communityTarget.base64Encoded";
    public static final String SNMP_COMMUNITY_TARGET_RETRIES = "pg.snmp.communityTarget.retries";
    public static final String SNMP_COMMUNITY_TARGET_SEND_TIMEOUT = "pg.snmp.communityTarget.sendTimeOut";
    public static final String SNMP_COMMUNITY_TARGET_MAX_REQ_SIZE = "pg.snmp.communityTarget.maxRequestSize";


    /**
     * The values are dotted property keys even though the field names call them handles, so a
     * search by field name and a search by key text land in different places.
     */
    public static final String GATEWAY_3P_SNMP_DESTINATION_AUTHPASSWORD_HANDLE = "pg.snmp.userTarget.authKey";
    public static final String GATEWAY_3P_SNMP_DESTINATION_PRIVCACYPASSWORD_HANDLE = "pg.snmp.userTarget.privKey";

    /**
     * Property keys for the endpoint connection and read timeouts; only the key text is held here,
     * not a default or a unit.
     */
    public final static String PG_ENDPOINT_CONNECTION_TIMEOUT = "pg.endpoint.connectionTimeout";
    public final static String PG_ENDPOINT_READ_TIMEOUT = "pg.endpoint.readTimeout";
    public final static String ALLOW_EG_INVOKE_ONLY = "allowEGInvokeOnly";
    public final static String APIG_SCHEMA_VALIDATION_SCHEMA_POOL_SIZE = "apig_schemaValidationPoolSize";
    public final static String STORE_BINARY_PAYLOAD_IN_EVENTS = "storeBinaryPayloadInEvents";
    public static final String SAML_ISSUER_ALIAS_NAME = "SAMLIssuerAliasName";
    public static final String SUSPEND_DUR_ONFAILURE = "suspendDurationOnFailure";
    public static final String METHOD = "method";
    public static final String AUTHSCHEME = "authScheme";
    public static final String AUTHMODE = "authMode";
    public static final String AUTHDETAILS = "authDetails";
    public static final String PASSWORD = "password";
    public static final String SOAP_AUTH_TYPE = "authType";
    public static final String WSS_CREDENTIALS = "wssCredentials";
    public static final String SAML_ISSUER_CONFIG = "samlIssuerConfig";
    public static final String CERTIFICATE_ALIAS = "certificateAlias";
    public static final String SIGN_AND_ENCRYPT_CONFIG = "signAndEncryptConfig";

    /**
     * Keys for the deny-by-IP configuration. WHENLIMITEXCEEDS is a key whose value, judged by the
     * two constants that follow, is either DENY or BLOCK. DENY has the same text as
     * STR_EG_RULE_TYPE_DENY.
     */
    public static final String PRIVATE_IPS = "privateIPs";
    public static final String PRIVATE_V6_IPS = "privateV6IPs";
    public static final String DENY_BY_IP_FOR_FAILED_AUTH_CONFIG_ID = "denyByIPForFailedAuthConfig";
    public static final String DENIED_IP_LIST = "deniedIPList";
    public static final String DENY_BY_IP_FOR_FAILED_AUTH_CACHE = "DenyByIPForFailedAuthCache";
    public static final String MAXIMUM_FAILED_AUTH_REQUEST_DURATION = "maximumFailedAuthRequestsDuration";
    public static final String BLOCK_INTERVAL_IN_SECONDS = "blockIntervalInSeconds";
    public static final String MAXIMUMFAILEDAUTHREQUESTS = "maximumFailedAuthRequests";
    public static final String WHENLIMITEXCEEDS = "whenLimitExceeds";
    public static final String DENY = "DENY";
    public static final String BLOCK_IP = "BLOCK";

    /**
     * Keys grouping SAML issuer parameters. The first one uses underscores, while the nested keys
     * that follow are camelCase, so each style is matched exactly as written.
     */
    public static final String SAML_ISSUER_CONFIG_PARAMS = "saml_issuer_config_params";
    public final static String ISSUER_COMMUNICATION_MODE = "issuerCommunicationMode";
    public final static String SAML_ASSERTION = "samlAssertion";
    public final static String ISSUER_AUTH_SCHEME = "issuerAuthScheme";
    public final static String ISSUER_AUTH_MODE = "issuerAuthMode";
    public final static String ISSUER_POLICY = "issuerPolicy";
    public final static String ENDPOINT = "endpoint";
    public final static String SAML_VERSION = "samlVersion";
    public final static String WS_TRUST_VERSION = "wsTrustVersion";
    public final static String APPLIES_TO = "appliesTo";
    public final static String EXTENDED_PARAMS = "extendedParameters";
    public static final String SOAP_MESSAGE_SECURITY_PARAMS = "soap_message_security_params";
    public static final String PLACEHOLDER_REDIRECT_URI = "https://placeholder_redirect_uri";

    public final static String USE_REQ_SIG_CERT = "useReqSigCert";

    public final static String KEYSTORE_FILE_PATH = "filePath";
    public final static String KEYSTORE_PASSWORD = "password";
    public final static String KEYSTORE_TYPE = "type";
    /**
     * A fully qualified class name held as text. Loading by name, for example with Class.forName,
     * resolves only at run time, so moving or renaming that class causes no compile error and
     * fails only when the load is attempted.
     */
    public static final String ISPWCbClASS = "com.zallador.pg.security.ISPGPWCallback";
    public static final String STR_SYSTEM_VERSION = "systemVersion";
    public static final String STR_VERB = "verb";

    /**
     * Namespace URIs for the WSDL 1.1 HTTP and MIME bindings, the WSDL namespace itself, its SOAP
     * 1.1 and SOAP 1.2 bindings, and the SOAP over JMS binding. Namespace matching compares the
     * full string exactly, so one changed character, including a trailing slash, stops elements
     * from matching.
     */
    public static final String HTTP_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/http/";
    public static final String MIME_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/mime/";
    public static final String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/";
    public static final String WSDL_SOAP_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/soap/";
    public static final String WSDL_SOAP12_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/soap12/";
    public static final String JMS_NAMESPACE = "http://www.w3.org/2010/soapjms/";

    public static final String STR_LOCATION = "location";
    public static final String STR_CONTENT = "content";
    public static final String STR_PART = "part";
    public static final String STR_PARAMETERS = "parameters";
    public static final String STR_OUTPUT = "output";

    public static final String STR_ADDRESS = "address";

    public static final String STR_CREATE = "create";
    public static final String STR_UPDATE = "update";
    public static final String STR_URLENCODED = "urlencoded";
    public static final String STR_VERSIONING = "versioning";

    /**
     * The message-type key is paired with separate keys for text and binary messages, so a reader
     * checks the type before choosing which payload key to read.
     */
    public final static String STR_MESSAGE = "message";
    public final static String STR_TEXT_MESSAGE = "textMessage";
    public final static String STR_BINARY_MESSAGE = "binaryMessage";
    public final static String STR_MESSAGE_TYPE = "messageType";

    /**
     * HTTP header names are case-insensitive, but equals and most Map lookups are not, so a header
     * stored as origin misses a lookup by this capitalised value unless the container folds case.
     */
    public final static String ORIGIN = "Origin";
    /**
     * Lowercase policy action identifiers; globalipdos and ipdos differ only by prefix, so an
     * endsWith check against ipdos would match both.
     */
    public static final String STR_POLICY_ACTION_GLOBAL_IP_DOS_ID = "globalipdos";
    public static final String STR_POLICY_ACTION_IP_DOS_ID = "ipdos";
    public static final String STR_POLICY_ACTION_EGVIOLATIONALERT_ID = "egviolationalert";
    public static final String STR_CONFIGURATION_ID_MOBILE_APP = "mobileApp";
    public static final String STR_ENABLE_RULE = "enableRule";
    public static final String STR_DISABLE = "Disable";
    public static final String STR_IS_ENTERPRISE_GATEWAY_LICENSED = "isEnterpriseGatewayLicensed";

    /**
     * Keys for SAML audience checks; uri-src uses a hyphen, unlike its camelCase neighbours.
     */
    public static final String VALIDATE_SAML_AUDIENCE_URI = "validateSAMLAudienceURI";
    public static final String ALLOWED_URI = "allowedURI";
    public static final String URI_SRC = "uri-src";
    public static final String MATCH_CRITERIA = "matchCriteria";


    /**
     * OpenID and JWT keys: the pub. values are dotted folder names, pg_ values are underscore
     * keys, and HTTPS_TRANSPORT is the lowercase scheme name https.
     */
    public static final String APP_ID = "app_id";
    public static final String PG_OPENID_ISHTTPS = "pg_OpenID_isHTTPS";
    public static final String HTTPS_TRANSPORT = "https";
    public static final String OPENID_AUTH = "openIDAuthentication";
    public static final String API_GATEWAY_PUB_OPENID_SERVICE = "pub.apigateway.openid";
    public static final String API_GATEWAY_PUB_JWT_SERVICE = "pub.apigateway.jwt";
    public static final String API_GATEWAY_PUB_FOLDER = "pub";
    public static final String API_GATEWAY_UI_FOLDER = "apigateway.ui";
    public static final String PG_ACTIVE_OPENID_PROVIDER = "pg_Active_OpenID_Provider";
    public static final String ID_TOKEN = "id_token";
    public static final String USERINFO_CLAIMS = "userinfo_claims";
    public static final String ENABLE_TEAM_WORK = "enableTeamWork";
    public static final String LOGICAL_CONNECTOR_PARAM = "logicalConnector";
    public static final String HTTP_HEADER_NON_REQ_VALUE_PARAM = "headerValueNonRequired";
    public static final String KERBEROS_SPN_FORM_USERNAME = "username";


    public static final String PG_JWT_ISHTTPS = "pg_JWT_isHTTPS";

    /**
     * Configuration identifiers and directive names, each matched exactly; CACHE_DIRECTIVE and
     * JNDI_DIRECTIVE are short lowercase words, unlike the longer camelCase IDs.
     */
    public final static String CACHE_CONFIG_KEY = "gatewayCacheConfigList";
    public static final String COMMON_LOG_CONFIG_ID = "logConfig";
    public final static String CACHE_DIRECTIVE = "cache";
    public final static String THIRD_PARTY_JWT_DIRECTIVE = "externalJWTConfig";
    public final static String THIRD_PARTY_JWT_CONFIG_KEY = "thirdPartyJWTConfiguration";
    public final static String LDAP_CONFIG_ID = "ldapConfig";
    public final static String SETTINGS_CONFIG_ID = "settings";
    public final static String SYNCABLE_WATT_KEYS_CONFIG_ID = "syncableWattKeys";
    public final static String PREFERRED_SETTINGS = "preferredSettings";
    public final static String SAVED_SETTINGS = "savedSettings";
    public final static String STR_CONFIGURATION = "configuration";
    public final static String STR_API_CALLBACK_SETTINGS = "apiCallBackSettings";
    public final static String STR_IS_CALLBACK_REQUEST = "isCallbackRequest";
    public final static String RETURN_408_FOR_CONN_TIMEOUT = "return408ForConnectionTimeout";


    /**
     * SSO keys mix camelCase (idpUrl) with underscore keys (saml_enabled); the two metadata values
     * are plain file names without a directory.
     */
    public final static String SSO_CONFIG_ID = "samlsso";
    public final static String SSO_CONFIG_GROUP_MAPPING = "groupMapping";
    public final static String SSO_CONFIG_USER_PROFILE_MAPPING = "userProfileMapping";

    public final static String SSO_CONFIG_IDP_URL = "idpUrl";
    public final static String SSO_CONFIG_IDP_METADATA_CONTENT = "idpMetadataContent";
    public final static String SSO_CONFIG_KEYSTORE_ALIAS = "keystoreAlias";
    public static final String SSO_GW_METADATA_FILE_NAME = "gwmetadata.xml";
    public static final String SSO_IDP_METADATA_FILE_NAME = "idpmetadata.xml";
    public static final String SSO_CONFIG_DEFAULT_KEY_ALIAS = "saml_defaultkey_alias";
    public static final String SSO_CONFIG_SIGN_KEY_ALIAS = "saml_signkey_alias";
    public static final String SSO_CONFIG_ENCRYPT_KEY_ALIAS = "saml_encrypkey_alias";
    public static final String SSO_CONFIG_SSO_REDIRECT = "saml_redirect";
    public static final String SSO_CONFIG_SSO_SP_ID = "saml_sp_id";
    public static final String SSO_CONFIG_SSO_ENABLED = "saml_enabled";

    public static final String JNDI_DIRECTIVE = "jndi";
    public static final String JMS_CONNECTIONS = "jmsConnections";
    public static final String WS_ENDPOINTS = "webServiceEndpoints";

    public static final String JNDI_CONFIG_KEY = "gatewayJNDIConfigList";
    public static final String AMQP_PROTOCOL_PREFIX = "amqp:///";

    /**
     * Configuration identifiers for password restrictions, password expiry and account locking;
     * the lower-case fields further down hold the keys found inside these configurations.
     */
    public static final String PASSWORD_RESTRICTION_CONFIG_ID = "passwordRestrictions";
    public static final String PASSWORD_EXPIRY_CONFIG_ID = "passwordExpiry";
    public static final String ACCOUNT_LOCK_CONFIG_ID = "accountLockSettings";
    public static final String EVENTS_REFRESH_INTERVAL = "eventsRefreshInterval";

    public static final String ACCOUNT_LOCK_LOGIN_RESTRICTION_PARAM = "restrictLoginForUsersInDefaultTeam";

    /**
     * Keys for logging switches and logger names, all camelCase except FILE_BEAT_DIR, which is a
     * single lowercase word.
     */
    public final static String ENABLE_LOG_AGGREGATION = "enableLogAggregation";
    public final static String ENABLE_SECURITY_LOGGER = "enableSecurityLogger";
    public final static String ENABLE_SESSION_LOGGER = "enableSessionLogger";

    public final static String APIGATEWAY_LOGGER = "apigatewayLogger";
    public final static String ELASTICSEARCH_LOGGER = "elasticSearchLogger";
    public final static String ENABLE_KIBANA_LOGGER = "kibanaLogger";
    public static final String SAG_OSGI_LOGGER = "sagOsgiLogger";
    public static final String LOG_DESTINATION = "logDestination";
    public final static String FILE_BEAT_DIR = "filebeat";

    /**
     * From here the Java field names equal their values letter for letter, unlike the upper-case
     * constants elsewhere. The field mode has the same value as AUDITLOG_DESTINATION_IS_ASYNC.
     */
    public final static String enablePasswordChange = "enablePasswordChange";

    public final static String mode = "mode";
    public final static String minLowerChars = "minLowerChars";
    public final static String minDigits = "minDigits";
    public final static String minLength = "minLength";
    public final static String historyLength = "historyLength";
    public final static String maxIdenticalCharsInARow = "maxIdenticalCharsInARow";
    public final static String minSpecialChars = "minSpecialChars";
    public final static String minUpperChars = "minUpperChars";
    public final static String maxLength = "maxLength";
    public final static String isEnabled = "isEnabled";
    public final static String expirationInterval = "expirationInterval";
    public final static String expiryEmailBefore = "expiryEmailBefore";
    public final static String emailIds = "emailIds";
    public final static String applicableUsers = "applicableUsers";
    public final static String remainingUsers = "remainingUsers";
    public final static String maximumLoginAttempts = "maximumLoginAttempts";
    public final static String timeInterval = "timeInterval";
    public final static String timeIntervalUnit = "timeIntervalUnit";
    public final static String blockDuration = "blockDuration";
    public final static String blockDurationUnit = "blockDurationUnit";
    public final static String appliesToUsers = "appliesToUsers";
    /**
     * Capitalised Minutes; a lowercase unit string from input does not equal it under equals.
     */
    public final static String TIME_INTERNVAL_UNIT_MINUTES = "Minutes";

    public static final String API_GATEWAY_VERSION = "APIGatewayVersion";
    public static final String INTERNAL_SETTINGS = "internalSettings";

    /**
     * Two different keys, apiGatewayVersion and apiGWSystemVersion, which differ again from
     * API_GATEWAY_VERSION above, so each use has to name the exact constant.
     */
    public static final String API_GATEWAY_SYSTEM_VERSION_ID = "apiGatewayVersion";
    public static final String API_GATEWAY_SYSTEM_VERSION_FIELD = "apiGWSystemVersion";

    public final static String CUSTOM_DASHBOARD_TRANSFORMATION = "customDashboardTransformation";
    /**
     * Dotted property key; both audience constants below equal provider and can be compared
     * interchangeably.
     */
    public final static String API_GATEWAY_INSTANCE_DIR_KEY = "instance.dir";
    public final static String REST_SERVICE_SPEC_AUDIENCE_TYPE_PROVIDER = "provider";
    public final static String AUDIENCE_TYPE_PROVIDER = "provider";
    public final static String GW_COMMON_ERROR_KEY = "0300.9999";
    public static final String TENANT_NAME = "tenantName";

    public static final String STR_GATEWAY_ENDPOINTS = "gatewayEndpoints";
    /**
     * Each placeholder comes in two forms. VAR_ is the literal text, for String.replace. REGEX_
     * escapes $, { and } for replaceAll, because unescaped they are regex syntax and replaceAll
     * would throw. Example: /gw/${apiName}/${apiVersion}.replaceAll(REGEX_VAR_API_NAME, "orders")
     * gives /gw/orders/${apiVersion}. A replacement value containing $ or a backslash needs
     * Matcher.quoteReplacement, since replaceAll reads those characters specially in the
     * replacement too.
     */
    public static final String VAR_DEFAULT_PREFIX = "${defaultPrefix}";
    public static final String REGEX_VAR_DEFAULT_PREFIX = "\\$\\{defaultPrefix\\}";
    public static final String VAR_API_NAME = "${apiName}";
    public static final String REGEX_VAR_API_NAME = "\\$\\{apiName\\}";
    public static final String VAR_API_VERSION = "${apiVersion}";
    public static final String REGEX_VAR_API_VERSION = "\\$\\{apiVersion\\}";


    /**
     * Fixed identifiers of the default and global endpoints and the API IDs associated with them,
     * compared exactly.
     */
    public static final String DEFAULT_GATEWAY_ENDPOINT_ID = "DEFAULT_GATEWAY_ENDPOINT";
    public static final String GLOBAL_GATEWAY_ENDPOINT_ID = "GLOBAL_GATEWAY_ENDPOINT";
    public static final String GLOBAL_GATEWAY_ENDPOINT_API_ID = "GLOBAL_GATEWAY_ENDPOINT_API_ID";
    public static final String DEFAULT_GATEWAY_ENDPOINT_API_ID = "DEFAULT_GATEWAY_ENDPOINT_API_ID";
    public static final String URL_ALIAS_API_ID = "URL_ALIAS_API_ID";

    public static final String DEFAULT_GATEWAY_ENDPOINT_DISPLAY_NAME = "Default";
    public static final String GLOBAL_GATEWAY_ENDPOINT_DISPLAY_NAME = "Global";
    /**
     * The same text that DEFAULT_GATEWAY_ENDPOINT_FORMAT builds from its parts. With defaultPrefix
     * gateway, apiName orders and apiVersion 1.0, substituting each placeholder gives
     * gateway/orders/1.0.
     */
    public static final String DEFAULT_GATEWAY_ENDPOINT_URL_PATH = "${defaultPrefix}/${apiName}/${apiVersion}";
    public static final String WATT_PROPERTY_URL_ALIAS_PARTIAL_MATCHING = "watt.server.url.alias.partialMatching";
    public static final String API_DEPLOYMENT_HANDLER_BEAN_NAME = "webSocketAPIDeploymentHandler";

    /**
     * Eight characters: space, #, %, ?, single quote, double quote, < and a backslash. A path
     * fails if any of its characters gives indexOf >= 0 here; orders v1 fails on its space, while
     * orders-v1 passes.
     */
    public static final String GATEWAY_ENDPOINT_INVALID_CHARS = " #%?'\"<\\";
    /**
     * A concatenation of constants, still a compile-time constant, giving
     * ${defaultPrefix}/${apiName}/${apiVersion}, identical to DEFAULT_GATEWAY_ENDPOINT_URL_PATH.
     * Editing the placeholders above changes this value, but not the URL_PATH literal.
     */
    public static final String DEFAULT_GATEWAY_ENDPOINT_FORMAT = VAR_DEFAULT_PREFIX + STR_FORWARD_SLASH + VAR_API_NAME + STR_FORWARD_SLASH + VAR_API_VERSION;
    /**
     * Fifteen characters ending with a colon, so substring(CUSTOM_ENDPOINT_PREFIX.length()) of
     * customEndpoint:abc gives abc.
     */
    public static final String CUSTOM_ENDPOINT_PREFIX = "customEndpoint:";

    /**
     * Policy action parameter names; value and quota are lowercase single words.
     */
    public static final String ALERT_INTERVAL_POLICY_ACTION_PARAM_NAME = "alertInterval";
    public static final String ALERT_INTERVAL_UNIT_POLICY_ACTION_PARAM_NAME = "alertIntervalUnit";
    public static final String VALUE_POLICY_ACTION_PARAM_NAME = "value";
    public final static String QUOTA_POLICY_ACTION_PARAM_EXTENDED_KEY = "quota";
    /**
     * Human-readable text with spaces. Matching a message against it with equals breaks as soon as
     * the wording differs by one character.
     */
    public final static String SUBSCRIPTION_NOT_FOUND = "Subscription not found";

    /**
     * Path segments, parameters and response fields of the search cluster's REST API. The leading
     * underscores on _status, _snapshot and _rollover are part of the segment names. The max_
     * names are rollover conditions placed under STR_CONDITIONS.
     */
    public final static String STR_SNAPSHOTS = "snapshots";
    public final static String STR_STATE = "state";
    public final static String STR_UNDERSCORE_STATUS = "_status";
    public final static String STR_UNDERSCORE_SNAPSHOT = "_snapshot";
    public final static String STR_MAX_AGE = "max_age";
    public final static String STR_MAX_DOCS = "max_docs";
    public final static String STR_MAX_SIZE = "max_size";
    public final static String STR_PRIMARY_SHARD_SIZE = "max_primary_shard_size";
    public final static String STR_CONDITIONS = "conditions";
    public final static String STR_DRY_RUN = "dry_run";
    public final static String STR_UNDERSCORE_ROLLOVER = "_rollover";
    public final static String STR_ROLLED_OVER = "rolled_over";
    /**
     * Written as a slash-separated pointer path, so it reaches the reason field nested under error
     * rather than naming a top-level key.
     */
    public final static String STR_ERROR_REASON = "/error/reason";
    /**
     * A date-time pattern with a four-digit year, two-digit month and day, 24-hour HH, mm minutes
     * and ss seconds. It has no zone or milliseconds, so text formatted with it drops sub-second
     * precision and offset. Swapping MM and mm would mix up months and minutes.
     */
    public final static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Parameter names of the snapshot API, all lowercase, with underscores where the API uses
     * them.
     */
    public static final String STR_IGNORE_UNAVAILABLE = "ignore_unavailable";
    public static final String STR_INCLUDE_GLOBAL_STATE = "include_global_state";
    public static final String STR_FEATURE_STATES = "feature_states";
    public static final String STR_PARTIAL = "partial";
    public static final String STR_METADATA = "metadata";
    public static final String STR_INDICES = "indices";

    /**
     * Segments for the cat, recovery and cluster allocation-explain endpoints; active_only is a
     * query parameter name.
     */
    public final static String STR_CAT = "_cat";
    public final static String STR_RECOVERY = "recovery";
    public final static String STR_ACTIVE_ONLY = "active_only";
    public final static String STR_SHARDS = "shards";
    public final static String STR_ALLOCATION = "allocation";
    public final static String STR_EXPLAIN = "explain";
    public final static String STR_CLUSTER = "_cluster";

    /**
     * Shard states are upper case while health colours are lower case, so each group has to be
     * compared in its own case; green, yellow and red are the three health values the code names.
     */
    public final static String STR_UNASSIGNED = "UNASSIGNED";
    public final static String STR_INITIALIZING = "INITIALIZING";
    public final static String STR_RED = "red";
    public final static String STR_YELLOW = "yellow";
    public final static String STR_GREEN = "green";

    /**
     * Underscore keys for metering and environment settings; the client-secret constant holds the
     * key name only, not a secret value.
     */
    public final static String FREE_FOREVER = "free_forever";
    public final static String TYPE_OF_ENVIRONMENT = "type_of_environment";
    public final static String METERING_BASE_URL = "metering_base_url";
    public final static String METERING_KEYCLOAK_AUTH_SERVER_URL = "metering_keycloak_auth_server_url";
    public final static String METERING_KEYCLOAK_CLIENT_ID = "metering_keycloak_client_id";
    public final static String METERING_KEYCLOAK_CLIENT_SECRET = "metering_keycloak_client_secret";

    /**
     * Underscore key for the transaction limit, in the same style as the metering keys above.
     */
    public final static String FREE_FOREVER_TRANSACTION_LIMIT = "free_forever_transaction_limit";

}
