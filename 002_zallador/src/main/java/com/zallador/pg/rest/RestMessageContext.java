/*
 * Holds the state of one REST request and its response as they pass through Synapse mediation,
 * serving both the Synapse MessageContext contract and the gateway's own context interface. Most
 * values live either in typed fields or in one shared property map, and several getters read that
 * map rather than a field, so the two can hold different values for related concepts. The response
 * flag decides whether generic content reads and writes go to the request slot or the response
 * slot, so callers must set it before switching direction. Sequence and entry lookups are
 * delegated to the Synapse configuration supplied by a constructor or setter.
 */
package com.zallador.pg.rest;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.config.IAnalyticsManager;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.addressing.RelatesTo;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.FaultHandler;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.SynapseEnvironment;
import org.apache.synapse.endpoints.Endpoint;

/**
 * A message context to be used for synapse transport that handles REST http requests.
 *
 */
public class RestMessageContext implements MessageContext, GatewayMessageContext {


    /**
     * The path section of the REST request URL to be handled in this message context
     */
    private String resourcePath;


    /**
     * A context property holding the parts of the client request URL.
     */
    public static final String CLIENT_REQUEST_URL_PARTS = "client.request.url-parts";


    /**
     * Transport headers that come from the incoming REST request
     */
    public static final String INCOMING_TRANSPORT_HEADERS = "incoming.transport.headers";



    /**
     * A context property indicating the service type that handles current request
     */
    public static final String SERVICE_TYPE = "service.type";

    /**
     * A context property indicating the URL of the service that handles current request
     */
    public static final String SERVICE_URL = "service.url";

    /**
     * A context property holding the text of an exception message.
     */
    public static final String EXCEPTION_MESSAGE_TEXT = "exception.message.text";
    /**
     * Standard CORS request header names, exposed as constants for other classes; nothing in this
     * class reads them.
     */
    public static final String ACCESS_CONTROL_REQUEST_METHOD = "Access-Control-Request-Method";
    public static final String ACCESS_CONTROL_REQUEST_HEADERS = "Access-Control-Request-Headers";
    public static final String ORIGIN = "Origin";

    private SynapseConfiguration synapseConfig;

    private SynapseEnvironment synapseEnv;

    /**
     * Backs getProperty and setProperty, and also stores the service under "service", its type
     * under SERVICE_TYPE, the stripped content type under "ContentType" and the incoming headers;
     * being a HashMap it accepts null values and is not synchronized.
     */
    private Map<String, Object> properties = new HashMap<>();

    /**
     * Handlers are pushed in order, so the most recently pushed handler sits on top; getFaultStack
     * hands out this same live stack, and callers pop from it directly.
     */
    private Stack<FaultHandler> faultHandlers = new Stack<>();

    private EndpointReference fromEPR;

    private EndpointReference toEPR;

    private EndpointReference replyTo;

    private String messageID;

    private int tracing;

    private boolean doingGet;

    /**
     * Selects which content slot getContent and setContent use: true means the response slot,
     * false the request slot.
     */
    private boolean isResponse;

    private boolean faultResponse;

    private IAnalyticsManager analyticsMgr;

    /**
     * The reason for a failure, set by the code.
     */
    private Exception failureReason;

    /**
     * Session ID.
     */
    private String sessionId;

    /** Protocol of the client transport */
    private String protocol = null;

    /** Content type of the data passed in */
    private String contentType = null;

    private boolean isParticipatingAPIContext = false;


    /**
     * Defaults to 200 and is independent of the status code that getResponseCode reads from the
     * property map; setting one does not change the other.
     */
    private int httpReturnCode = 200;

    /**
     * @return resource path
     */
    public String getResourcePath() {
        return resourcePath;
    }

    /**
     * Sets the resource path part of the request URL.
     *
     * @param resourcePath Resource path in the URL
     */
    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    /**
     * Request and response bodies are kept in separate slots so that writing the response does not
     * overwrite the request body still needed by later steps.
     */
    private IContent requestContent;

    private IContent responseContent;

    /**
     * Held as a plain Object with no type checks; callers cast it to whatever they stored.
     */
    private Object httpResponse;

    /**
     * Method type of the current message request
     */
    private String methodType;


    /**
     * Callback that other code uses to report a status code and message; it stays null until
     * setResponseSetter is called.
     */
    private IResponseSetter responseSetter;

    public RestMessageContext(SynapseConfiguration synCfg, SynapseEnvironment synEnv) {
        this.synapseConfig = synCfg;
        this.synapseEnv = synEnv;
    }

    /**
     * Leaves the configuration null; getEntry copes with that, but getFaultSequence,
     * getMainSequence, getSequence and getSequenceTemplate dereference it and throw
     * NullPointerException until setConfiguration is called.
     */
    public RestMessageContext() {

    }
    @Override
    public IContent getContent() {
        // Chooses the slot from the response flag at call time, so the same call returns the
        // request body before setResponse(true) and the response body after.
        return (isResponse() ? this.getResponseContent() : this.getRequestContent());
    }

    @Override
    public void setContent(IContent content) {

        // Mirrors getContent: the target slot is chosen by the current response flag, not by the
        // content passed in.
        if (isResponse()) {
            setResponseContent(content);
        } else {
            setRequestContent(content);
        }

    }
    public void setConfiguration(SynapseConfiguration configuration) {
        this.synapseConfig = configuration;
    }

    public SynapseConfiguration getConfiguration() {
        return synapseConfig;
    }

    public void setEnvironment(SynapseEnvironment synapseEnv) {
        this.synapseEnv = synapseEnv;

    }

    @Override
    public SynapseEnvironment getEnvironment() {
        return synapseEnv;
    }

    public void setContextEntries(Map<String, Object> contextEntries) {


    }

    public boolean isPreflightRequest() {
        return isPreflightRequest;
    }

    public void setPreflightRequest(boolean preflightRequest) {
        isPreflightRequest = preflightRequest;
    }

    /** Set to 'true' to indicate if this is a preflight request or not. */
    private boolean isPreflightRequest = false;

    public Map<String, Object> getContextEntries() {

        return null;
    }

    public Endpoint getEndpoint(String s) {

        return null;
    }

    @Override
    public boolean isResponse() {

        return isResponse;
    }

    public void setResponse(boolean isResponse) {
        this.isResponse = isResponse;
    }

    /**
     * Looks in the local properties first and falls back to the Synapse configuration; a key
     * explicitly set to null locally is treated as absent, so the configuration's entry is
     * returned instead.
     */
    public Object getEntry(String s) {

        Object ret = properties.get(s);
        if (ret != null)
            return ret;

        // With no configuration set, an unknown key yields null rather than an exception.
        if (getConfiguration() != null) {
            return getConfiguration().getEntry(s);
        }
        return null;
    }

    @Override
    public SOAPEnvelope getEnvelope() {

        return null;
    }

    public void setFaultResponse(boolean faultResponse) {
        this.faultResponse = faultResponse;
    }

    public boolean isFaultResponse() {
        return faultResponse;
    }

    public Mediator getFaultSequence() {

        return this.getConfiguration().getFaultSequence();
    }

    /**
     * The handler becomes the top of the stack returned by getFaultStack.
     */
    public void pushFaultHandler(FaultHandler faultHandler) {
        faultHandlers.push(faultHandler);
    }

    @Override
    public Stack<FaultHandler> getFaultStack() {

        return this.faultHandlers;
    }

    public EndpointReference getFrom() {

        return this.fromEPR;
    }

    public Mediator getMainSequence() {

        return this.getConfiguration().getMainSequence();
    }

    public String getMessageID() {

        return this.messageID;
    }

    @Override
    public Object getProperty(String s) {
        // The key "PGService", matched without regard to case, is redirected to the service stored
        // under "service"; a value put under "PGService" with setProperty is therefore never
        // returned by this method.
        if("PGService".equalsIgnoreCase(s)){
            return getService();
        }
        return this.properties.get(s);
    }

    /**
     * Returns the map's live key view as a raw Set, so adding or removing properties later is
     * reflected in it.
     */
    public Set getPropertyKeySet() {
        return properties.keySet();
    }

    public Mediator getSequence(String s) {

        return this.getConfiguration().getSequence(s);
    }

    public Mediator getSequenceTemplate(String s) {

        return this.getConfiguration().getSequenceTemplate(s);

    }

    public Log getServiceLog() {
        return LogFactory.getLog(RestMessageContext.class);
    }

    public String getSoapAction() {
        return "";
    }

    @Override
    public EndpointReference getTo() {
        return this.toEPR;
    }

    public final void setTracingState(int tracing) {
        this.tracing = tracing;
    }

    public int getTracingState() {

        return tracing;
    }

    public void setDoingGET(boolean isDoingGET) {
        doingGet = isDoingGET;
    }

    public boolean isDoingGET() {
        return doingGet;
    }

    public boolean isDoingMTOM() {

        return false;
    }

    @Override
    public boolean isDoingPOX() {

        return false;
    }

    public boolean isDoingSWA() {

        return false;
    }

    @Override
    public boolean isSOAP11() {

        return false;
    }

    public void setDoingMTOM(boolean b) {


    }

    public void setDoingPOX(boolean b) {


    }

    public void setDoingSWA(boolean b) {


    }

    @Override
    public void setEnvelope(SOAPEnvelope soapEnvelope) throws AxisFault {


    }

    public void setFaultTo(EndpointReference endpointReference) {


    }

    public EndpointReference getFaultTo() {

        return null;
    }

    public final void setFrom(EndpointReference endpointReference) {
        this.fromEPR = endpointReference;
    }

    public final void setMessageID(String s) {
        this.messageID = s;
    }

    @Override
    public void setProperty(String s, Object o) {
        this.properties.put(s, o);

    }

    public void setRelatesTo(RelatesTo[] relatesTos) {


    }

    public RelatesTo getRelatesTo() {

        return null;
    }

    public void setReplyTo(EndpointReference endpointReference) {
        this.replyTo = endpointReference;
    }

    public EndpointReference getReplyTo() {

        return this.replyTo;
    }

    public void setSoapAction(String s) {


    }


    @Override
    public final void setTo(EndpointReference endpointReference) {
        this.toEPR = endpointReference;
    }

    public void setWSAAction(String s) {


    }

    public String getWSAAction() {

        return null;
    }

    public void setWSAMessageID(String s) {


    }

    public String getWSAMessageID() {

        return null;
    }

    /**
     * The service object itself goes under "service"; the type is written only for a non-null
     * service, so setService(null) clears the service but leaves any earlier SERVICE_TYPE in
     * place.
     */
    public void setService(Service service) {
        this.properties.put("service", service);
        if (service != null) {
            this.properties.put(SERVICE_TYPE, service.getServiceType());
        }
    }

    @Override
    public Service getService() {
        // Throws ClassCastException if something other than a Service was stored under "service"
        // through setProperty.
        return (Service) this.properties.get("service");
    }

    @Override
    public String getIncomingTransportName() {
        // Reads the "protocol" property, not the protocol field that setProtocol writes, so the
        // two must be set separately.
        return (String) this.getProperty("protocol");
    }

    @Override
    public String getServiceName() {
        String serviceName = null;
        // Returns the API id, while getServiceDisplayName returns the API name; both give null
        // when no service is stored.
        Service service = (Service)getProperty("service");
        if (service != null) {
            serviceName = service.getApiId();
        }
        return serviceName;
    }

    @Override
    public String getServiceDisplayName() {
        Service service = getService();
        if (service != null) {
            return service.getApiName();
        } else {
            return null;
        }
    }

    @Override
    public String getServiceNameWithVersion() {
        return RuntimeHttpUtils.getServiceNameWithVersion(this);
    }

    /**
     * Returns the response code stored in the message context properties.
     * @return Integer representation of the response code.  Null if not set.
     */
    @Override
    public Integer getResponseCode() {
        // Reads the status code stored under the Axis2 HTTP status constant; a non-Integer value
        // there causes ClassCastException.
        return (Integer) this.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
    }

    @Override
    public IContent createContent() {
        // Creates nothing new: it returns the current slot chosen by the response flag, which may
        // be null.
        return getContent();
    }

    @Override
    public IContent handleContent(IContent content) {
        return content;
    }
    @Override
    public Map<String, String> getRequestHeaders() {

        // Unchecked cast; the map stored under INCOMING_TRANSPORT_HEADERS must have String keys
        // and values for callers to read it safely.
        return (Map<String, String>) this.getProperty(INCOMING_TRANSPORT_HEADERS);
    }

    public boolean isParticipatingAPIContext() {
        return isParticipatingAPIContext;
    }

    public void setParticpatingAPIContext(boolean isParticipatingAPIContext) {
        this.isParticipatingAPIContext = isParticipatingAPIContext;
    }

    public IAnalyticsManager getAnalyticsMgr() {
        return analyticsMgr;
    }

    public void setAnalyticsMgr(IAnalyticsManager analyticsMgr) {
        this.analyticsMgr = analyticsMgr;
    }

    @Override
    public void setFailureReason(Exception failureReason) {
        this.failureReason = failureReason;
    }

    @Override
    public String getResource() {

        // Joins method and path with an underscore, e.g. method "GET" and path "/orders" give
        // "GET_/orders"; an unset part appears as "null".
        return getMethodType() + "_" + getResourcePath();
    }
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        // Drops any parameters after the first semicolon, e.g. "application/json; charset=UTF-8"
        // becomes "application/json"; because off must be greater than zero, a value that starts
        // with ';' is kept whole.
        if (contentType != null) {
            final int off = contentType.indexOf(';');
            if (off > 0) {
                contentType = contentType.substring(0, off);
            }
        }
        // The stripped value, including null, is also mirrored into the "ContentType" property so
        // map-based readers see the same result.
        setProperty("ContentType", contentType);
        this.contentType = contentType;
    }

    public void setResponseContentType(String contentType) {
        // Writes into the header map obtained from RuntimeHttpUtils rather than into a field, so
        // getResponseContentType reads the value back from that same map.
        Map<String, String> headers = RuntimeHttpUtils.getResponseHeaders(this);
        RuntimeHttpUtils.setHeaderValue(headers, "Content-Type", contentType);
    }

    public void setHttpReturnCode(int httpReturnCode) {
        this.httpReturnCode = httpReturnCode;
    }

    public int getHttpReturnCode() {
        return httpReturnCode;
    }

    @Override
    public String toString() {
       // Properties go through getPropertiesForLogging so authorization values are passed through
       // the logging formatter and the service is shown as its id rather than the whole object.
       return "RestMessageContext: {"
          + "\nsynapseConfig: " + synapseConfig
          + "\nsynapseEnv: " + synapseEnv
          + "\nproperties: " + getPropertiesForLogging()
          + "\nfaultHandlers: " + faultHandlers
          + "\nfromEPR: " + fromEPR
          + "\ntoEPR: " + toEPR
          + "\nreplyTo: " + replyTo
          + "\nmessageID: " + messageID
          + "\ndoingGet: " + doingGet
          + "\nisResponse: " + isResponse
          + "\nfaultResponse: " + faultResponse
          + "\nanalyticsMgr: " + analyticsMgr
          + "\nfailureReason: " + failureReason
          + "\nsessionId: " + sessionId
          + "\nprotocol: " + protocol
          + "\ncontentType: " + contentType
          + "\nhttpReturnCode: " + httpReturnCode
          + "\n}";
    }

    /**
     * Build string containing a list of all messageContext properties, each one on its own indented line. For those
     * entries that are themselves maps (i.e. message context headers), create a list showing the parms.
     * @return the properties as a string
     */
    private String getPropertiesForLogging() {
        StringBuilder sb = new StringBuilder();

        // Iteration follows HashMap order, so the order of property lines is not stable between
        // runs.
        properties.entrySet().forEach(e -> {
            if (e != null) {
                Object value = e.getValue();
                // The whole service object is replaced by its API id, or by an empty string if the
                // value is not a Service.
                if ("service".equals(e.getKey())) {
                    value = getServiceId(value);
                } else if ("INCOMING_AUTHORIZATION_HEADER".equals(e.getKey())) {
                    // The incoming authorization header is passed through the logging formatter
                    // before being printed.
                    value = RuntimeHttpUtils.getAuthHeaderForLogging(value.toString());
                } else if (value instanceof Map) {
                    // A nested map, such as a header map, becomes a list of "key=value" strings;
                    // entries with a null key or value are dropped, and Authorization entries are
                    // passed through the logging formatter.
                    value = ((Map<?, ?>) value).entrySet().stream()
                            .filter(entry -> entry.getKey() != null && entry.getValue() != null)
                            .map(entry -> entry.getKey() + "=" + getPropValue(entry.getKey(), entry.getValue()))
                            .collect(Collectors.toList());
                }
                sb.append("\n  " + e.getKey() + " = " + value);
            }
        });

        return sb.toString();
    }

    /**
     * Returns property value.  If the key is the authorization header, the value is prepared for logging.  Otherwise
     * it is returned as-is.
     * @param key - property key
     * @param value - property value associated with key
     * @return value if key is not the authorization header, else the value prepared for logging
     */
    private static Object getPropValue(Object key, Object value) {
        // Matches the header name without regard to case, so "authorization" and "AUTHORIZATION"
        // are handled the same way.
        if ("Authorization".equalsIgnoreCase(key.toString())) {
            return RuntimeHttpUtils.getAuthHeaderForLogging(value.toString());
        }

        return value;
    }

    /**
     * Returns value of {@link Service#getApiId()} if the object passed in is an instance of {@link Service}, otherwise
     * it returns an empty string.
     *
     * @param obj - instance for which to retrieve service id
     * @return service API ID, or an empty string
     */
    private String getServiceId(Object obj) {
        // Any value that is not a Service, including null, yields an empty string.
        if (obj instanceof Service) {
            return ((Service) obj).getApiId();
        }

        return "";
    }
    public Object getHttpResponse() {
        return httpResponse;
    }

    public void setHttpResponse(Object httpResponse) {
        this.httpResponse = httpResponse;
    }

    public String getResponseContentType() {
        Map<String, String> headers = RuntimeHttpUtils.getResponseHeaders(this);
        // Returns null when the response headers hold no Content-Type, because null is passed as
        // the default.
        return RuntimeHttpUtils.getHeaderValue(headers, "Content-Type", null);

    }

    public IContent getResponseContent() {
        return this.responseContent;
    }


    public void setResponseContent(IContent responseContent) {
        this.responseContent = responseContent;
    }

    @Override
    public IContent getRequestContent() {
        return this.requestContent;
    }

    public void setRequestContent(IContent requestContent) {
        this.requestContent = requestContent;
    }

    public String getMethodType() {
        return methodType;
    }

    public void setMethodType(String methodType) {
        this.methodType = methodType;
    }

    public IResponseSetter getResponseSetter() {
        return responseSetter;
    }

    public void setResponseSetter(IResponseSetter setter){
        responseSetter = setter;
    }
    /**
     * Callback contract that lets other code pass a status code and message to whatever object
     * produces the final response.
     */
    public static interface IResponseSetter {
        public void setResponseCodeAndMessage(Integer code, String msg);
    }

	/**
	 * Falls back to "NATIVE_SERVICE_CALL" when no "externalCallType" property is stored; a
	 * non-String value under that key causes ClassCastException.
	 */
	public String getExternalCallType() {
		if (this.properties == null) {
			return "NATIVE_SERVICE_CALL";
		}

		String externalCallType = (String) properties.get("externalCallType");
		if (externalCallType == null) {
			return "NATIVE_SERVICE_CALL";
		}
		return externalCallType;
	}
}
