/*
 * Holds the state of one REST call as a Synapse MessageContext without an Axis2 SOAP envelope.
 * Properties live in a plain map, the raw request and response bodies are byte arrays, and the
 * SOAP-only members of the interface either do nothing or return null, false or an empty string.
 * The body helpers decode the bytes as UTF-8 and, for JSON content types, pass them through
 * AxisFreeJsonToXml so that mediators can read and rewrite XML; the update methods convert the
 * text back and store new bytes. The response content type lives in the header map that HttpUtils
 * returns for this context, while the request content type is a field set by setContentType. The
 * isResponse flag chooses which IContent slot getContent and setContent use, so it must be set
 * before those calls.
 */
package com.zallador.pg.rest;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.mediators.utils.AxisFreeJsonToXml;
import com.zallador.pg.pgmen.PGAxisFreeMen;
import com.zallador.pg.service.Service;
import com.zallador.pg.util.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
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
 * This class is the representation of the Rest Message Context in Virtual REST Server Services
 */
public class RestMessageContext implements MessageContext {	
	/**
	 * Property keys; within this class only SERVICE_TYPE is written, by setService.
	 */
	public static final String CLIENT_REQUEST_URL_PARTS 	= "client.request.url-parts";
	public static final String INCOMING_TRANSPORT_HEADERS 	= "incoming.transport.headers";	
	public static final String SERVICE_TYPE 				= "service.type";
	public static final String SERVICE_URL 					= "service.url";
	public static final String EXCEPTION_MESSAGE_TEXT 		= "exception.message.text";
	public static final String IS_SERVICE_FAULT_PROCESSED   = "$IS.SERVICE.FAULT.PROCESSED";
	
	private SynapseConfiguration synapseConfig;
	
	private SynapseEnvironment synapseEnv;

	/**
	 * Backs getProperty, setProperty and getEntry, and also holds the service under "PGService"
	 * and the content type under "ContentType". setProperty skips null values, but setService
	 * writes straight into the map and can store a null service.
	 */
	private Map<String, Object> properties = new HashMap<String, Object> ();

	/**
	 * getFaultStack hands out this same Stack, so a caller that pops from it changes this
	 * context's handlers.
	 */
	private Stack<FaultHandler> faultHandlers = new Stack<FaultHandler> ();

	private EndpointReference fromEPR, toEPR, replyTo;

	private String messageID;

	private int tracing;

	private boolean doingGet;
	
	private boolean isResponse;
	
	private boolean faultResponse;
	
	private String protocol = null;
	
	private PGAxisFreeMen pgMenWrapper;
	
	private Exception failureReason;
	
	private String contentType = null;
	
	/**
	 * Raw request bytes; the request body helpers read and rewrite them as UTF-8 text.
	 */
	private byte[] httpRequestBody;
	
	private Object httpResponse;
	
	/**
	 * Raw response bytes; the response body helpers read and rewrite them as UTF-8 text.
	 */
	private byte[] httpResponseBody;

	/**
	 * Starts at 200 until setHttpReturnCode changes it; getResponseCode reads the status-code
	 * property instead, not this field.
	 */
	private int httpReturnCode = 200;
	
	private String sessionId;

	/**
	 * The configuration may be null. In that case getEntry falls back to the property map alone,
	 * while the fault, main and named sequence lookups call methods on it and need it set.
	 */
	public RestMessageContext(SynapseConfiguration config, SynapseEnvironment env) {
		this.synapseConfig = config;
		this.synapseEnv = env;
	}

	public void setConfiguration(SynapseConfiguration synapseConfig) {
		this.synapseConfig = synapseConfig;
	}

	public SynapseConfiguration getConfiguration() {
		return this.synapseConfig;
	}

	public void setEnvironment(org.apache.synapse.core.SynapseEnvironment synapseEnv) {
		this.synapseEnv = synapseEnv;
	}

	public SynapseEnvironment getEnvironment() {
		return this.synapseEnv;
	}

	/**
	 * Context entries are not kept: this setter ignores its argument and getContextEntries returns
	 * null.
	 */
	public void setContextEntries(java.util.Map<java.lang.String, java.lang.Object> contextEntries) {
		
	}

	public java.util.Map<java.lang.String, java.lang.Object> getContextEntries() {
		return null;
	}

	/**
	 * No endpoints are resolved here, so every key yields null.
	 */
	public Endpoint getEndpoint(java.lang.String key) {
		return null;
	}

	public boolean isResponse() {
		return this.isResponse;
	}

	public void setResponse(boolean isResponse) {
		this.isResponse = isResponse;
	}

	/**
	 * A non-null local property takes precedence over a configuration entry of the same key. Only
	 * when the map has no value does the lookup go to the SynapseConfiguration, and with no
	 * configuration the result is null.
	 */
	public Object getEntry(String key) {
		Object ret = properties.get(key);
		if (ret != null) {
			return ret;
		} else if (this.getConfiguration() != null) {
			return this.getConfiguration().getEntry(key);
		}
		return null;
	}

	/**
	 * There is never an envelope here; setEnvelope discards its argument, so bodies must go
	 * through the byte or IContent members.
	 */
	public SOAPEnvelope getEnvelope() {
		return null;
	}

	public void setFaultResponse(boolean faultResponse) {
		this.faultResponse = faultResponse;
	}

	public boolean isFaultResponse() {
		return this.faultResponse;
	}

	/**
	 * Needs a non-null configuration; the sequence comes from the SynapseConfiguration rather than
	 * from this context.
	 */
	public Mediator getFaultSequence() {
		return this.getConfiguration().getFaultSequence();
	}

	public void pushFaultHandler(FaultHandler faultHandler) {
		this.faultHandlers.push(faultHandler);
	}

	public Stack<FaultHandler> getFaultStack() {
		return faultHandlers;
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

	public Object getProperty(java.lang.String key) {
		return properties.get(key);
	}

	/**
	 * Returns the HashMap's live key view, so removing a key through it removes the property.
	 */
	public Set getPropertyKeySet() {
		return properties.keySet();
	}

	public Mediator getSequence(String name) {
		return this.getConfiguration().getSequence(name);
	}

	public Mediator getSequenceTemplate(String name) {
		return this.getConfiguration().getSequenceTemplate(name);
	}

	/**
	 * Looks the logger up through LogFactory on every call, keyed on this class rather than on the
	 * service.
	 */
	public Log getServiceLog() {
		return LogFactory.getLog(RestMessageContext.class);
	}

	public String getSoapAction() {
		return "";
	}

	public EndpointReference getTo() {
		return this.toEPR;
	}

	public final void setTracingState(int tracing) {
		this.tracing = tracing;
	}

	public int getTracingState() {
		return this.tracing;
	}

	public void setDoingGET(boolean doingGet) {
		this.doingGet = doingGet;
	}

	public boolean isDoingGET() {
		return this.doingGet;
	}

	/**
	 * The MTOM, POX, SWA and SOAP 1.1 flags are fixed at false; their setters below discard the
	 * value passed in.
	 */
	public boolean isDoingMTOM() {
		return false;
	}

	public boolean isDoingPOX() {
		return false;
	}

	public boolean isDoingSWA() {
		return false;
	}

	public boolean isSOAP11() {
		return false;
	}

	public void setDoingMTOM(boolean doingMtom) {
	}

	public void setDoingPOX(boolean doingPox) {
	}

	public void setDoingSWA(boolean doingSwa) {
	}

	public void setEnvelope(SOAPEnvelope envelope) throws AxisFault {
	}

	public void setFaultTo(EndpointReference endpointReference) {
	}

	public EndpointReference getFaultTo() {
		return null;
	}

	public final void setFrom(EndpointReference fromEPR) {
		this.fromEPR = fromEPR;
	}

	public final void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	/**
	 * A null value is ignored rather than stored, so passing null cannot remove an existing
	 * property; the old value stays.
	 */
	public void setProperty(String propertyName, Object value) {
		if (value == null) {
			return;
		}
		properties.put(propertyName, value);
	}

	public void setRelatesTo(RelatesTo[] relatesTo) {
	}

	public RelatesTo getRelatesTo() {
		return null;
	}

	public void setReplyTo(EndpointReference replyTo) {
		this.replyTo = replyTo;
	}

	public EndpointReference getReplyTo() {
		return this.replyTo;
	}

	public void setSoapAction(String soapAction) {
	}

	public final void setTo(EndpointReference toEPR) {
		this.toEPR = toEPR;
	}

	public void setWSAAction(String wsaAction) {
	}

	public String getWSAAction() {
		return null;
	}

	public void setWSAMessageID(String wsaMessageId) {
	}

	public String getWSAMessageID() {
		return null;
	}

	/**
	 * Putting the service in the property map lets both getService and getEntry find it, and its
	 * type is copied under SERVICE_TYPE. A null service is stored as null and leaves any earlier
	 * SERVICE_TYPE in place.
	 */
	public void setService(Service service) {
		this.properties.put("PGService", service);
		if (service != null) {
			this.properties.put(SERVICE_TYPE, service.getServiceType());
		}
	}
	
	/**
	 * Cast from the property map; a value under "PGService" that is not a Service throws
	 * ClassCastException.
	 */
	public Service getService() {
		return (Service)properties.get("PGService");
	}

	public PGAxisFreeMen getPgMenWrapper() {
		return pgMenWrapper;
	}

	public void setPgMenWrapper(PGAxisFreeMen pgMenWrapper) {
		this.pgMenWrapper = pgMenWrapper;
	}
	
	public void setFailureReason(Exception fault) {
		failureReason = fault;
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
	
	/**
	 * Decodes the request bytes as UTF-8. Only a content type exactly equal to application/json or
	 * application/json/badgerfish is converted to XML; because setContentType strips parameters,
	 * "application/json; charset=UTF-8" still matches. Any other type, XML included, is returned
	 * as the decoded text, and a null body gives null unless the JSON branch passes that null on
	 * to the converter.
	 */
	public String getRequestBodyAsXml() {
		String content = null;
		byte [] body = getHttpRequestBody();
		if (body != null) {
			try {
				content = new String(body, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		if (this.getContentType()!= null && (this.getContentType().equals("application/json") || this.getContentType().equals("application/json/badgerfish"))){
			content = AxisFreeJsonToXml.convertJsonToXml(content);
		}
		
		return content;
	}
	
	/**
	 * Parses the text from getRequestBodyAsXml into an AXIOM element; a null body, or text that
	 * fails to parse, yields null and the parse error is only printed.
	 */
	public OMElement getRequestBodyAsOMElement() {
		String content = getRequestBodyAsXml();
		OMElement xmlContent = null;
		if (content != null) {
			try {
				xmlContent = AXIOMUtil.stringToOM(content);
			} catch (XMLStreamException e) {
				e.printStackTrace();
			}
		}
		return xmlContent;
	}
	
	/**
	 * Read from the transport header map that HttpUtils keeps for this context, not from the
	 * contentType field, which the request helpers use.
	 */
	public String getResponseContentType() {
		Map<String, String> headers = HttpUtils.getHeaders(this);
		return HttpUtils.getHeaderValue(headers,"Content-Type", null);
	}
	
	public void setResponseContentType(String contentType) {
		Map<String, String> headers = HttpUtils.getHeaders(this);
		HttpUtils.setHeaderValue(headers,"Content-Type", contentType);
	}
	
	/**
	 * Only XML and JSON responses are rewritten. A missing response content type, or one starting
	 * with neither application/xml nor application/json, leaves the body untouched. For JSON the
	 * XML text is converted back before it is stored as UTF-8 bytes, which mirrors
	 * getResponseBodyAsXml.
	 */
	public void updateResponseBodyAsXml(String newContent) {
		if (getResponseContentType() == null || (!getResponseContentType().startsWith("application/xml") && !getResponseContentType().startsWith("application/json"))) {
			return;
		}

		if (getResponseContentType().startsWith("application/json")) {
			newContent = AxisFreeJsonToXml.convertXmlToJson(newContent);
		}
		try {
			setHttpResponseBody(newContent.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The request content type must be non-null here, because startsWith is called on it directly.
	 * JSON is converted back from XML, and every other type is stored as the given text.
	 */
	public void updateRequestBodyAsXml(String newContent) {
			
		if (getContentType().startsWith("application/json")) {
			newContent = AxisFreeJsonToXml.convertXmlToJson(newContent);
		}				
		try {
			setHttpRequestBody(newContent.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Uses prefix tests, so for example "application/json;charset=UTF-8" passes and its body is
	 * converted from JSON to XML. A missing or other content type returns null without reading the
	 * body.
	 */
	public String getResponseBodyAsXml() {
		if (getResponseContentType() == null || (!getResponseContentType().startsWith("application/xml") && !getResponseContentType().startsWith("application/json"))) {
			return null;
		}
		String content = null;
		byte [] body = getHttpResponseBody();
		if (body != null) {
			try {
				content = new String(body, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (getResponseContentType().startsWith("application/json")) {
			content = AxisFreeJsonToXml.convertJsonToXml(content);
		}

		return content;
	}
	
	/**
	 * Same parsing as the request variant: null when the type is not XML or JSON, when there is no
	 * body, or when parsing fails.
	 */
	public OMElement getResponseBodyAsOMElement() {
		String content = getResponseBodyAsXml();
		OMElement xmlContent = null;
		if (content != null) {
			try {
				xmlContent = AXIOMUtil.stringToOM(content);
			} catch (XMLStreamException e) {
				e.printStackTrace();
			}
		}
		return xmlContent;
	}
	
	public byte[] getHttpRequestBody() {
		return httpRequestBody;
	}

	public void setHttpRequestBody(byte[] httpRequestBody) {
		this.httpRequestBody = httpRequestBody;
	}

	public Object getHttpResponse() {
		return httpResponse;
	}

	public void setHttpResponse(Object httpResponse) {
		this.httpResponse = httpResponse;
	}

	public byte[] getHttpResponseBody() {
		return httpResponseBody;
	}

	public void setHttpResponseBody(byte[] httpResponseBody) {
		this.httpResponseBody = httpResponseBody;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Cuts everything from the first semicolon before storing, so "application/json;
	 * charset=UTF-8" becomes "application/json", the form getRequestBodyAsXml compares against.
	 * The value is also copied to the "ContentType" property, but setProperty skips null, so
	 * setting null clears the field and leaves the old property in place.
	 */
	public void setContentType(String contentType) {
		if (contentType != null) {
			// strip parameters such as charset
			int off = contentType.indexOf(';');
			// Testing off > 0 means a value that begins with ';' is kept whole rather than cut to
			// nothing.
			if (off > 0) {
				contentType = contentType.substring(0,off);
			}
		}
		setProperty("ContentType", contentType);
		this.contentType = contentType;
	}

	public void setHttpReturnCode(int httpReturnCode) {
		this.httpReturnCode = httpReturnCode;
	}

	public int getHttpReturnCode() {
		return httpReturnCode;
	}

	/*
	 * Members below are the ones lineage-B callers use, taken over from the later copy of this
	 * class.
	 */

	/**
	 * The path section of the REST request URL to be handled in this message context
	 */
	private String resourcePath;

	/**
	 * Parsed payloads kept apart from the raw byte bodies above; getContent and setContent pick
	 * between the two slots by the isResponse flag.
	 */
	private IContent requestContent;

	private IContent responseContent;

	/**
	 * Method type of the current message request
	 */
	private String methodType;

	/**
	 * Callback for passing a response code and message back; this class only stores it and never
	 * calls it.
	 */
	private IResponseSetter responseSetter;

	private boolean isParticipatingAPIContext = false;

	/** Set to 'true' to indicate if this is a preflight request or not. */
	private boolean isPreflightRequest = false;

	/**
	 * Leaves the configuration and environment null, so the sequence lookups cannot be used until
	 * setConfiguration is called; getEntry still works from the property map.
	 */
	public RestMessageContext() {

	}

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
	 * Which content slot is read depends on the isResponse flag at the moment of the call.
	 */
	public IContent getContent() {
		return (isResponse() ? this.getResponseContent() : this.getRequestContent());
	}

	/**
	 * Writes follow the same isResponse flag as getContent.
	 */
	public void setContent(IContent content) {
		if (isResponse()) {
			setResponseContent(content);
		} else {
			setRequestContent(content);
		}
	}

	public IContent getResponseContent() {
		return this.responseContent;
	}

	public void setResponseContent(IContent responseContent) {
		this.responseContent = responseContent;
	}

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

	public boolean isPreflightRequest() {
		return isPreflightRequest;
	}

	public void setPreflightRequest(boolean preflightRequest) {
		isPreflightRequest = preflightRequest;
	}

	public boolean isParticipatingAPIContext() {
		return isParticipatingAPIContext;
	}

	public void setParticpatingAPIContext(boolean isParticipatingAPIContext) {
		this.isParticipatingAPIContext = isParticipatingAPIContext;
	}

	/**
	 * The display name is the stored service's API name, or null when no service has been set.
	 */
	public String getServiceDisplayName() {
		Service service = getService();
		if (service != null) {
			return service.getApiName();
		} else {
			return null;
		}
	}

	/**
	 * Returns the response code stored in the message context properties.
	 * @return Integer representation of the response code.  Null if not set.
	 */
	public Integer getResponseCode() {
		// Read from the property map under the Axis2 status-code key, not from httpReturnCode; a
		// value there that is not an Integer throws ClassCastException.
		return (Integer) this.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
	}

	/**
	 * Joins method and path, e.g. "GET" and "/orders" give "GET_/orders".
	 */
	public String getResource() {
		// String concatenation turns a null part into "null", e.g. no method type and "/orders"
		// give "null_/orders".
		return getMethodType() + "_" + getResourcePath();
	}

	public IResponseSetter getResponseSetter() {
		return responseSetter;
	}

	public void setResponseSetter(IResponseSetter setter) {
		responseSetter = setter;
	}

	/**
	 * Has one method, so it can be supplied as a small anonymous class.
	 */
	public static interface IResponseSetter {
		public void setResponseCodeAndMessage(Integer code, String msg);
	}

	/**
	 * Falls back to "NATIVE_SERVICE_CALL" when no "externalCallType" property is set; a stored
	 * value must be a String or the cast throws.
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
