package com.zallador.pg;

/**
 * This constants class provides the constants that will be used by the Mediator.
 */
public final class PGConstants
{
    // PG.xml property file name.
    public static final String PG_XML = "policygateway.xml";

    /**
     * Every field here is a compile-time String constant, which callers inline when compiled.
     * Changing a value requires rebuilding every class that uses it.
     */
    public static final String CACHE_CONFIG_FILE_NAME = "ZallaDor-IS-Mediator.xml";

    // PG Reader Task Name
    public static final String PG_READER_TASK = "PGServiceReader";

    // PG Service constant
    public static final String PG_SERVICE = "PGService";

    // Identify a policy enforcement request
    public static final String PG_SERVICE_KEY = "PGServiceKey";

    // Top level key to document consumer name
    public static final String CONSUMER_NAME = "pg.service.consumer.name";

    // key to document unique consumer id
    public static final String CONSUMER_ID = "pg.service.consumer.id";

    // key to document source consumer id
    public static final String SOURCE_NAME = "pg.service.source.name";

    // key to document operation name
    public static final String NATIVE_OPERATION_NAME = "pg.operation.name";

    // key to document security user name
    public static final String WSS_USERNAME = "pg.service.wss.user";

    // key to document security user name
    public static final String HTTP_USERNAME = "pg.service.http.user";

    // document IS package name
    public static final String IS_PACKAGE_NAME = "WmMediator";

    // document ConsumerIDType
    public static final String CONSUMER_ID_TYPE = "pg.consumer.id.type";

    // document XPathExpression type
    public static final String CONSUMER_XPATH_EXPR = "pg.consumer.xpe";

    //document pg-spring file path
    public static final String PG_SPRING_CONFIG_FILE_PATH = "pg.spring.config.file";

    /**
     * Key under which the current Integration Server user is stored.
     */
    public static final String IS_USER = "is.currentUser";
    
    // Native Service key
    public static final String NATIVE_SERVICE = "nativeService";

    // windows operating system
    public static final String OS_WINDOWS = "WINDOWS";

    // OS-Name variable
    public static final String OS_NAME = "os.name";

    // SOAP Envelopes root element name
    public static final String SOAP_ENVELOPE = "SOAPEnvelope";
    
    /**
     * Local element name of a SOAP fault, matched without namespace.
     */
    public static final String SOAP_FAULT = "Fault";
    
    /**
     * Child element name holding the SOAP fault code.
     */
    public static final String SOAP_FAULT_CODE = "faultcode";

    // Private String key to store MessageContext object
    public static final String MESSAGE_CONTEXT = "MessageContext";

    // Private String key to store envelope in string format
    public static final String ENVELOPE_STRING = "EnvelopeString";

    // Private String key to store REST Content-Type
    public static final String REST_CONTENT_TYPE = "RESTContentType";
    
    // Private String key to store updated REST Content-Type
    public static final String REST_UPDATED_CONTENT_TYPE = "UpdatedRESTContentType";

    // Private String key to store REST Content String
    public static final String REST_CONTENT_STRING = "RESTContentString";
        
    // Private String key to store updated REST Content String
    public static final String REST_UPDATED_CONTENT_STRING = "UpdatedRESTContentString";

    // Private String key to store JSON REST Content String
    public static final String JSON_REST_CONTENT_STRING = "JSONRESTContentString";
    
    // Private String key to store updated JSON REST Content String
    public static final String JSON_UPDATED_REST_CONTENT_STRING = "UpdatedJSONRESTContentString";

    // Private String key to store UPDATED_SOAP_REQUEST
    public static final String UPDATED_SOAP_REQUEST = "UpdatedSoapRequest";
    
    // Oauth2.0 Client Key Store Key Prefix
    public static final String OAUTH2_KEY_PREFIX = "Oauth2_Key_";

    // secured outbound policy is enabled or not
    public static final String OUTBOUND_POLICY_ENABLED = "isOutboundSecurityPolicyEnabled";
    
    // bean name of the HTTP response code callback
    public static final String HTTP_RESPONSE_CODE_BEAN_NAME = "httpResponseCodeCallback";

    // whether addressing headers are added by the ESB
    public static final String IS_ADDRESSING_HEADERS_ADDED_BY_ESB = "isAddressingHeadersAddedByESB";

    // mediator module name
    public static final String MEDIATOR_MODULE = "mediator";

    // mediator directive id
    public static final String MEDIATOR_DIRECTIVE_ID = "pg.mediator.directive";

    /**
     * Parameter key that redirects REST services inside the mediator.
     */
    public static final String MEDIATOR_REST_SERVICE_REDIRECT_PARAMETER = "pg.mediator.rest-service-redirect";

    // name of the mediator policy engine module
    public static final String MEDIATOR_POLICY_ENGINE_MODULE_NAME = "pgmen";

    // root element of a POX exception
    public static final String MEDIATOR_POX_EXCEPTION_ELEMENT = "Exception";

    // password dummy string
    public static final String DUMMY_PWD = "********"; // 8 star symbols

    /**
     * Key under which the message serialization handler is kept.
     */
    public static final String  MESSAGE_SERIALIZATION_HANDLER_KEY = "messageSerializationHandlerKey";

    // connection timeout
    public static final String CONNECT_TIMEOUT = "connectTimeout";

    // For DynamicProperties
    public static final String KEY_STORE_ALIAS = "keyStoreAlias";
    /**
     * Alias keys grouped with KEY_STORE_ALIAS for dynamic properties.
     */
    public static final String KEY_ALIAS = "keyAlias";
    public static final String TRUST_STORE_ALIAS = "trustStoreAlias";

    // cache manager name
    public static final String CACHE_MANAGER_NAME = "ZallaDor.IS.Mediator";

    // WST Token Request keys
    public static final String WST_REQUEST_APPLIESTO = "wst.request.appliesto";
    /**
     * Keys read when building a WS-Trust token request, all sharing the "wst.request." prefix.
     */
    public static final String WST_REQUEST_TEMPLATE = "wst.request.rst.template";
    public static final String WST_REQUEST_ON_BEHALF_OF_TOKEN = "wst.request.rst.OnBehalfOf.Token";
    public static final String WST_REQUEST_KEYTYPE = "wst.request.keytype";
    public static final String WST_REQUEST_WSSECPASSWORD_REQ = "wst.request.wssecPasswordRequired";

    // key for failover on downtime errors only.
    public static final String LB_FAILOVER_ON_DOWNTIME_ERROR = "pg.lb.failoverOnDowntimeErrorOnly";

    // Property for including the wrapped types declaration
    public static final String PROP_USE_DEFAULT_INCLUDEWRAPPEDTYPESDECLARATION = "pg.svc.includeWrappedTypesDeclaration";

    // default PG Files
    public static final String DEFAULT_CONFIG_FILE = "resources/pg-config.xml";
    /**
     * Unlike DEFAULT_CONFIG_FILE, this name carries no "resources/" path, so both values must be
     * kept as written.
     */
    public static final String DEFAULT_PROPERTIES_FILE = "pg-config.properties";

    // used to determine whether the default content type should be used for REST
    public static final String PROP_USE_DEFAULT_CONTENT_TYPE_FOR_REST = "pg.rest.use.default.contentType";

    // used to determine whether to cache for REST JSON
    public static final String PROP_USE_CACHE_FOR_REST_JSON = "pg.rest.json.use.cache";

    // whether to transform the payload to XML
    public static final String PROP_SET_SOAP_ENVELOPE_FOR_REST_ESB = "pg.ISService.transformPayload.toXml";

    // used to determine if the addressing libraries should be engaged
    public static final String PROP_ENGAGE_ADDRESSING_MODULE_FOR_PROXY = "pg.proxy.addressing.enabled";

    // client details key
    public static final String CLIENT_DETAILS_KEY = "client.details";

    // message type finder key
    public static final String MESSAGE_TYPE_FINDER = "messageType.finder";

    // identifier for "local" transport processing
    public static final String LOCAL_TRANSPORT_KEY = "local";

    // key used in the context object for the callback method
    public static final String HTTP_RESPONSE_CODE_CALLBACK = "HTTP_RESPONSE_CODE_CALLBACK";
    
    // used in the error callback method to identify the header that needs to be retained in the message context
    public static final String HTTP_AUTHENTICATE_HEADER = "WWW-Authenticate";
    
    // used to identify if any mode of authentication has been passed in the request
    public static final String PROP_AUTH_MODE_KEY = "AUTH_MODE";
    
    // used to identify if any credentials have been passed in the request
    public static final String PROP_CREDENTIALS_PASSED_KEY = "CREDENTIALS_PASSED";
    
    // used to identify if Skip event publish
    public static final String PROP_SKIP_EVENT_PUBLISH_KEY = "SKIP_EVENT_PUBLISH";
    
    // used to identify if outbound message id
    public static final String OUTBOUND_MESSAGE_KEY = "OutboundMessageID";

    /**
     * Hyphenated key, unlike the dotted "pg." keys around it.
     */
    public static final String PARTNER_ID = "partner-id";
    
    // API key parameter name in the URL
    public static final String URL_API_KEY = "APIKey";
    
    // default Header API Key
    public static final String DEFAULT_HEADER_API_KEY = "x-CentraSite-APIKey";
    
    // Custom Header API Key
    public static final String CUSTOM_HEADER_API_KEY = "pg.apikey.header";

    // whether to retain the error code
    public static final String RETAIN_ERROR_CODE = "pg.retain.error.code";
    
    // disable NTML AuthHandler
    public static final String PROP_DISABLE_NTLM_AUTH_HANDLER = "watt.pg.disableNtlmAuthHandler";
    
    // NTML_REQ_INVOKE_TIME
    public static final String PROP_NTLM_REQ_INVOKE_TIME = "NTLM_REQ_INVOKE_TIME";

    // NERV cache size for PgMenConfiguration
    public static final String PROP_NERV_CACHE_SIZE = "pg.nerv.PgMenConfiguration.cache.size";

    // UDDI Client Max Threads ( when Publishing )
    public static final String PROP_UDDI_CLIENT_PUBLISH_MAX_THREADS = "pg.uddiClient.publish.maxThreads";

    // AliasName
    public static final String PROP_ALIAS_NAME = "pg.alias.name";

    /**
     * Type name marking a value stored as a secure string.
     */
    public static final String SECURE_STRING = "secure-string";

    /**
     * Kept as the complete placeholder text, braces included, so it can be compared or replaced as
     * one literal string.
     */
    public static final String RESOURCE_PATH_TOKEN = "${sys:resource_path}";

    // REST Routing
    public static final String REST_TRIE_ROOT_NODE = "pg:restTrieRootNode";
    /**
     * REST routing keys use a "pg:" prefix, not the "pg." prefix of property keys, so the two
     * families cannot collide.
     */
    public static final String REST_20 = "pg:isREST20";
    public static final String REST20_EXACT_OPERATION_FOUND = "pg:exactOperationFound";

    // REST to SOAP conversion
    public static final String CONVERT_TO_SOAP = "pg:convertToSoap";
    public static final String REST_2_SOAP_VERSION = "pg:rest2soapversion";
    public static final String SOAP_OPERATION_MAP = "pg:soapOperation";
    public static final String REST_2_SOAP_CONVERTOR = "pg.restToSOAPConvertor";
    /**
     * This key uses a "resttoSoap:" prefix, not the "pg:" of its neighbours; lookups must use the
     * value exactly as written.
     */
    public static final String REQUEST_URL = "resttoSoap:url";

    // Case of Multipart-Message
    public static final String MULTIPART_PARTS_ATTACHMENTS = "pg.multipart.attachment";
    /**
     * The attachment key is followed by separate keys for XML and JSON bodies, so one message can
     * carry each part under its own key.
     */
    public static final String MULTIPART_PARTS_XML_BODY = "pg.multipart.xml.body";
    public static final String MULTIPART_PARTS_JSON_BODY = "pg.multipart.json.body";

    /**
     * Keys for the optimization method and for recognising SOAP services.
     */
    public static final String OPTIMIZATION_METHOD = "pg.optimization";
    public static final String SOAP_RECOG = "pg.soapservice";

    // Service result cache
    public static final String CACHE_KEY = "pg.service.result.cache.key";
    /**
     * Ends with a hyphen so that a name can be appended directly: "ServiceResultCache-" + "Orders"
     * gives "ServiceResultCache-Orders".
     */
    public static final String SERVICERESULTCACHEPREFIX = "ServiceResultCache-";
    /**
     * Key for the largest payload size that goes into the result cache.
     */
    public static final String CACHE_MAX_PAYLOAD_SIZE = "Max_Payload_size";

    public static final String VIRTUALSERVICE_NAME = "VirtualService_Name";
    public static final String VIRTUALSERVICE_DISPLAY_NAME = "VirtualService_Display_Name";
    public static final String MED_CORRELATION_ID = "MedCorrelationID";
    /**
     * Prefix put in front of mediator correlation ids.
     */
    public static final String MED_CORRELATION_ID_PREFIX = "MED";
    public static final String SERVICE_RESULT_CACHE_NAME = "MediatorServicesResultsCache";
    public static final String SERVICE_RESULT_CACHE_ELEMENT_TIMETOLIVE = "ServiceResultCacheElementTimeToLive";
    /**
     * Value differs from VIRTUALSERVICE_NAME ("VirtualService_Name"), so the two are not
     * interchangeable.
     */
    public static final String SERVICE_RESULT_CACHE_SEARCH_ATTRIBUTE = "virtualServiceName";

    public static final String HTTP_METHOD_OBJECT = "HTTP_METHOD_OBJECT";
    public static final String TEXT_PLAIN = "text/plain";
    public static final String TEXT_NODE = "text";
    /**
     * Namespace and prefix for the element named by TEXT_NODE, used with text/plain content.
     */
    public static final String TEXT_NODE_NAMESPACE = "http://zallador.mediator.com";
    public static final String TEXT_NODE_NAMESPACE_PREFIX = "pg";
    public static final String CONTENT_TYPE_APP_OCTET_STREAM = "application/octet-stream";

    public static final String PG_TEMP_CUSTOM_CONT_TYPE = "custom-content-type";
    
    public static final String CUSTOM_ERROR_VARIABLES = "custom-error-variables";

    /**
     * Differs in case and suffix from CUSTOM_HEADER_API_KEY ("pg.apikey.header"), so the two are
     * distinct keys.
     */
    public static final String APIKEY_HEADER_PARAM = "pg.apiKey.headerParam";
    
    public static final String ACCEPT_HEADER_ADDED = "pg.isAccept.added";
    
    // flag to identify if having version is adding to display name
    public static final String VERSION_INFO_INCLUDED = "pg.isVersionIncluded";

    // Virtual service keys
    public static final String VS_DISPLAY_NAME = "pg.vs.displayName"; // display name
    public static final String VS_INVOKE_URL = "pg.vs.url";  //Invoke Url
    public static final String VS_DISPLAY_VERSION = "pg.vs.displayVersion"; // display version
    public static final String VS_FIRST_SEGMENTS = "pg.service.firstSegments"; // first segments
    
    // whether the content type header has been added to the outbound message
    public static final String VS_CONTENT_TYPE_HEADER_ADDED = "pg.isContentType.added";
    
    // old(true) or new(false) version support
    public static final String PG_VERSION_DECISION = "pg.default.enable.oldVersion";
    
    /**
     * Wildcard media type that matches any content type.
     */
    public static final String CONTENT_TYPE_ANY = "*/*";
    
    /**
     * Media type parameters such as charset also use ';'. A list split on this separator cannot
     * keep a parameter attached to its type.
     */
    public static final String CUSTOM_CONTENT_TYPES_SEPERATOR = ";";

    /**
     * Standard HTTP reason phrase for status 500.
     */
    public static final String INTERNAL_SERVER_ERROR = "Internal Server Error";

    public static final String NON_FUNCTIONAL_ENDPOINT = "nonUsedEndpoint";

    //whether to use the native content type
    public static final String PG_USE_NATIVE_CONTENT_TYPE = "pg.use.native.contentType";

    //throttle result
    public static final String PG_THROTTLE_RESULT = "pg.throttle.result";
    
    //OUTBOUND_JAASCONTEXT
    public static final String OUTBOUND_JAASCONTEXT = "IS_KERBEROS_OUTBOUND";

    //Outbound Client Password identifiers
    public static final String KERBEROS_OUTBOUND_TRANSPORT_CLIENT_PASS_KEY_PREFIX = "Kerberos_Outbound_Transport_Client_Pass_";
    /**
     * Unlike the transport prefix above, this value has no trailing underscore.
     */
    public static final String KERBEROS_OUTBOUND_MESSAGE_CLIENT_PASS_KEY_SUFFIX = "Kerberos_Outbound_Message_Client_Pass";
    
    /**
     * Key for the user and password taken from the incoming request.
     */
    public static final String INCOMING_USERPASS = "Incoming_User_Pass";

    //property for dynamic target address
    public static final String DYNAMIC_URL_PROPERTY = "pg.dynamicURL";
    /**
     * Placeholder text for a dynamic endpoint, kept whole like RESOURCE_PATH_TOKEN so it matches
     * as one literal.
     */
    public static final String DYNAMIC_ROUTE_TOKEN = "${sys:dyn-Endpoint}";

    //Locale Country,Language & Variant Properties Key
    public static final String LOCALE_COUNTRY_PROP_KEY = "pg.locale.country";
    /**
     * Language and variant keys complete the locale with LOCALE_COUNTRY_PROP_KEY. Each part is
     * read under its own key.
     */
    public static final String LOCALE_LANGUAGE_PROP_KEY = "pg.locale.language";
    public static final String LOCALE_VARIANT_PROP_KEY = "pg.locale.variant";

    /**
     * Key under which the incoming SOAP header is kept.
     */
    public static final String INCOMING_SOAPHEADER = "incomingSoapHeader";

    //Used to identify the incoming message
    public static final String INCOMING_MESSAGE = "InboundMessageContext";

    //Used to identify the USERNAME value in outbound UsernameToken Security
    public static final String USERNAME_TOKEN_OUTBOUND_MESSAGE_CLIENT_PASS_KEY_SUFFIX = "UserNameToken_Outbound_Message_Client_Pass";
    
    /**
     * Keys for the Rampart policies: the STS issuer policy, the outbound policy and the general
     * policy.
     */
    public static final String ISSUERPOLICY = "rampartStsPolicy";
    
    public static final String RAMPARTOUTPOLICY = "rampartOutPolicy";
    
    public static final String RAMPARTPOLICY= "rampartPolicy";
    
    //configured sts parameters
    public static final String CONFIGURED_STS_PARAM = "configuedStsParameters";
}
