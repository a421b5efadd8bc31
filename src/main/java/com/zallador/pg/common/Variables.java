/*
 * Resolves `${...}` placeholders against a Synapse message context and writes edited HTTP parts
 * back to it. Reading starts at getValue, which finds each placeholder and splits its body on dots
 * into at most three parts. doReplacement then tries system variables, custom pipeline variables,
 * global simple aliases and finally the area named by the second part (headers, query, payload,
 * path, status, authorization, application and so on). Writing goes through setValue, remove and
 * the setters, which change in-memory copies and raise per-area modified flags; writeBack later
 * pushes only flagged areas through a MessageContextWriter and records before/after values in the
 * tracer. Custom variables, namespaces, simple aliases and the read-only set live in
 * message-context properties, so every instance built on the same message shares them.
 */
package com.zallador.pg.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.SimpleAlias;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.pg.alias.IAliasManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.content.IPayloadIdentificationHandler;
import com.zallador.pg.content.NativeContentPayloadIdentificationHandler;
import com.zallador.pg.content.PayloadDecisionMaker;
import com.zallador.pg.content.identification.PayloadIdentifierTypes;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.ctxvar.BaseContextVariableManager;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.zallador.pg.ctxvar.MediatorFacade;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.ILoggingContext;
import com.zallador.pg.logging.LoggingContextSupplier;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.PayloadIdentifier;
import com.zallador.pg.mediators.utils.MessageContextReader;
import com.zallador.pg.mediators.utils.MessageContextWriter;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

/**
 * Most HTTP fields start null unless a constructor supplies them, and are filled from the context
 * by the lazyInit methods the first time a variable needs them.
 */
public class Variables {

	/**
	 * Bodies are split with a limit of 3, so dots inside the third part survive:
	 * "request.payload.xpath[/a.b]" gives "request", "payload" and "xpath[/a.b]".
	 */
	public static final String SEPERATOR = "\\.";
	// For reading simple aliases
	private static final String SIMPLE_ALIASES = "variables.simple.aliases";
	// for reading the read only custom variables
	private static final String CUSTOM_CONTEXT_READONLY_VARIABLES = "variables.custom.context.readonly";
	// for reading xpath namespaces
	private static final String XPATH_NAMESPACES = "variables.xpath.namespaces";

	// The following maps from message context
	protected Map<String, String> headers;
	/**
	 * Values are Objects because one key may hold repeated values; getRepeatedQuery turns them
	 * into text through RuntimeHttpUtils.getQueryValue.
	 */
	protected Map<String, Object> query;
	protected String path;
	protected String httpMethod;
	protected Integer statusCode;
	protected String statusMessage;
	/**
	 * XPath prefix-to-URI map used by payload identifiers, built by lazyInitNamespacesMap from the
	 * context's shared map plus any policy namespaces.
	 */
	protected Map<String, String> nsMap;
	protected String payload;
	/**
	 * Holds the very map stored under the "mashup.custom.pipeline.variables" context property, so
	 * a put here is seen by other instances on the same message even before writeBack.
	 */
	protected Map<String, Object> customVariablesMap;
	/**
	 * The reluctant group stops at the first closing brace, so "${a}-${b}" yields two matches, "a"
	 * and "b", rather than one match "a}-${b".
	 */
	private static final String VARIABLE_REGEX = "\\$\\{(.*?)\\}";
	protected final Pattern pattern = Pattern.compile(VARIABLE_REGEX);
	protected static final String SLASH = "/";
	protected static final String LEADING_SLASH = "\\/";
	/**
	 * Captures either a following slash or the end of the path, so path replacements can put that
	 * slash back through "$1".
	 */
	protected static final String PATH_END_REGEX = "([\\/]|$)";
	protected MessageContext context;
	protected Map<String, String> urlParamMap;

	public static final String VARIABLES_TEMPLATE_ST = "${";
	public static final String TEMP_END = "}";

	/**
	 * Raised only by the setters and by setValue/remove; writeBack writes an area to the writer
	 * only when its flag is true.
	 */
	private boolean isHeadersModified = false;
	private boolean isQueryModified = false;
	private boolean isPathModified = false;
	private boolean isHttpMethodModified = false;
	private boolean isStatusModified = false;
	private boolean isPayloadModified = false;
	private boolean isCustomVariablesModified = false;

	/**
	 * The greedy group runs from the first '[' to the last ']', so "xpath[/a[1]/b]" gives
	 * "/a[1]/b" with its inner brackets intact.
	 */
	private static String EXPRESSION_REGEX = "\\[(.*)\\]";
	private final Pattern expressionPattern = Pattern.compile(EXPRESSION_REGEX);

	// Lazily read from the message context when not passed in
	private AuthStrategyResponse authResponse = null;

	/**
	 * Set only by the reader-based constructor; otherwise null. The query fallback and the
	 * full-payload reads in extractValueFromPayload call it directly.
	 */
	private MessageContextReader mcReader;

	// Flag to know if variable resolution happened for error message context.
	private boolean isFaultHandling = false;
	/**
	 * Set from the policy stage key, from the "pg.routing.done" property or by setResponseStage.
	 * It gates ${response.payload}, picks the content for ${request.payload...} and decides which
	 * modified flags are traced.
	 */
	private boolean isResponseStage = false;

	/**
	 * Maps short variable names to context variable names. Two pairs share a target: "apiName" and
	 * "SERVICE" both read the virtual service name, and "inboundIP" and "CLIENT_IP" both read the
	 * inbound IP.
	 */
	private static final HashMap<String, String> varSyntaxVsSystemContextVarName = new HashMap<>();
	// Maps the variable syntax to the system context variable name
	static {
		varSyntaxVsSystemContextVarName.put("user", MediatorContextVariableType.IS_USER.getName());
		varSyntaxVsSystemContextVarName.put("inboundHttpMethod", MediatorContextVariableType.INBOUND_METHOD.getName());
		varSyntaxVsSystemContextVarName.put("routingMethod", MediatorContextVariableType.ROUTING_METHOD.getName());
		varSyntaxVsSystemContextVarName.put("inboundContentType", MediatorContextVariableType.MESSAGE_TYPE.getName());
		varSyntaxVsSystemContextVarName.put("inboundAccept", MediatorContextVariableType.BUILDER_TYPE.getName());
		varSyntaxVsSystemContextVarName.put("inboundProtocol", MediatorContextVariableType.INBOUND_PROTOCOL.getName());
		varSyntaxVsSystemContextVarName.put("inboundRequestURI", MediatorContextVariableType.INBOUND_REQUEST_URI.getName());
		varSyntaxVsSystemContextVarName.put("inboundIP", MediatorContextVariableType.INBOUND_IP.getName());
		varSyntaxVsSystemContextVarName.put("gatewayHostname", MediatorContextVariableType.MEDIATOR_HOSTNAME.getName());
		varSyntaxVsSystemContextVarName.put("gatewayIP", MediatorContextVariableType.MEDIATOR_IP.getName());
		varSyntaxVsSystemContextVarName.put("operationName", MediatorContextVariableType.OPERATION_NAME.getName());
		varSyntaxVsSystemContextVarName.put("nativeEndpoint", MediatorContextVariableType.NATIVE_ENDPOINT.getName());
		varSyntaxVsSystemContextVarName.put("apiName", MediatorContextVariableType.VIRTUAL_SERVICE_NAME.getName());
		varSyntaxVsSystemContextVarName.put("dynamicEndpoint", MediatorContextVariableType.ROUTING_ENDPOINT.getName());
		varSyntaxVsSystemContextVarName.put("SERVICE", MediatorContextVariableType.VIRTUAL_SERVICE_NAME.getName());
		varSyntaxVsSystemContextVarName.put("CLIENT_IP", MediatorContextVariableType.INBOUND_IP.getName());
	}

	/**
	 * Every single-part name that getSystemVariable resolves by name: the mapped keys plus each
	 * literal case of its switch. "soapHeaders[...]" is matched by prefix and so is not listed.
	 */
	static final HashSet<String> allSystemVariableSyntax = new HashSet<>();
	static {
		allSystemVariableSyntax.addAll(varSyntaxVsSystemContextVarName.keySet());
		allSystemVariableSyntax.add("empty");
		allSystemVariableSyntax.add("ERROR_MESSAGE");
		allSystemVariableSyntax.add("DATE");
		allSystemVariableSyntax.add("date");
		allSystemVariableSyntax.add("TIME");
		allSystemVariableSyntax.add("time");
		allSystemVariableSyntax.add("apiId");
		allSystemVariableSyntax.add("apiVersion");
		allSystemVariableSyntax.add("packageId");
		allSystemVariableSyntax.add("planId");
		allSystemVariableSyntax.add("providerTime");
		allSystemVariableSyntax.add("STATUS_CODE");
	}

	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(Variables.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

	private static final ILogger logger = LOG_RES.logger();

	public Variables() {

	}

	/**
	 * Everything comes from the reader. The reader is then kept for later full-payload and query
	 * reads. Any of the four listed stage keys, including "preProcessing", marks the instance as
	 * response stage.
	 */
	public Variables(MessageContextReader mcReader, Map<String, String> nsMap, MessageContext synCtx) throws Exception {
		this(mcReader.getHeaders(), mcReader.getRepeatedQueryMap(), mcReader.getPath(), mcReader.getHttpMethod(),
				mcReader.getStatusCode(), mcReader.getStatusMessage(), mcReader.getAuthResponse(), nsMap,
				mcReader.getPayload(), synCtx);
		this.mcReader = mcReader;
		if ("responseProcessing".equals(mcReader.getPolicyStageKey())
				|| "postProcessing".equals(mcReader.getPolicyStageKey())
				|| "preProcessing".equals(mcReader.getPolicyStageKey())
				|| "conditionalErrorProcessing".equals(mcReader.getPolicyStageKey())) {
			isResponseStage = true;
		}
	}

	/**
	 * The context is assigned first because the lazy initializers below read its properties.
	 * Headers are copied into a new map, so edits stay local until writeBack, while query is kept
	 * by reference and edits change the caller's map. urlParamMap is built here from the given
	 * path; a null path leaves it empty.
	 */
	public Variables(Map<String, String> headers, Map<String, Object> query, String path, String httpMethod,
			Integer statusCode, String statusMessage, AuthStrategyResponse authResponse, Map<String, String> nsMap,
			String payload, MessageContext synCtx) {
		this.context = synCtx;
		this.headers = new HashMap<String, String>();
		if (headers != null) {
			this.headers.putAll(headers);
		}

		this.query = query;
		this.path = path;
		this.httpMethod = httpMethod;
		this.statusCode = statusCode;
		this.authResponse = authResponse;
		this.statusMessage = statusMessage;
		lazyInitNamespacesMap(nsMap);
		lazyInitCustomVariablesMap();
		this.payload = payload;
		lazyInitUrlParamMap(path);
	}

	/*
	 * Does not initialize the HTTP maps.
	 */
	public Variables(Map<String, String> nsMap, MessageContext synCtx) {
		this.context = synCtx;
		// The routing-done property must be the text "true" in any letter case; any other value or
		// absence leaves the request stage.
		String isRoutingDone = (String) context.getProperty("pg.routing.done");
		if (isRoutingDone != null && "true".equalsIgnoreCase(isRoutingDone)) {
			isResponseStage = true;
		}
		lazyInitNamespacesMap(nsMap);
	}

	/**
	 * Builds no maps. Headers, query, path, status and namespaces are all filled lazily, or stay
	 * null, until a variable needs them.
	 */
	public Variables(MessageContext synCtx) {
		this.context = synCtx;
		String isRoutingDone = (String) context.getProperty("pg.routing.done");
		if (isRoutingDone != null && "true".equalsIgnoreCase(isRoutingDone)) {
			isResponseStage = true;
		}
	}

	/**
	 * Returns the one context this instance holds, whatever variable is passed.
	 */
	public MessageContext getMessageContext(String variable) {
		return context;
	}

	/**
	 * A key without "${" is returned unchanged and bypasses getValue and its tracer record, so
	 * "abc" comes back as "abc".
	 */
	public String resolveVariable(String key) {
		if (key.contains(VARIABLES_TEMPLATE_ST)) {
			return getValue(key);
		} else {
			return key;
		}
	}

	/**
	 * The matcher walks the original key while each doReplacement call rewrites the accumulated
	 * copy. Because String.replace swaps every occurrence, a repeated placeholder is already gone
	 * when its second match arrives. For "${request.headers.Host}:${empty}" the first pass fills
	 * the host and the second turns "${empty}" into "".
	 */
	public String getValue(String key) {
		String inputKey = key;
		Matcher m = pattern.matcher(key);
		while (m.find()) {
			String[] parts = m.group(1).split(SEPERATOR, 3);
			String template = VARIABLES_TEMPLATE_ST + m.group(1) + TEMP_END;
			key = doReplacement(parts, key, template, m.group(1));
		}
		String finalKey = key;
		// The lambda needs an effectively final copy, hence finalKey; the tracer records the raw
		// template and its resolved text.
		GatewayTracer.instance.get().input(inputKey, () -> finalKey);
		return key;
	}

	/**
	 * Sources are tried in a fixed order: system aliases (left in place untouched),
	 * customTransactionFields, single-part system then custom variables, global simple aliases on
	 * the whole body, and finally the area in parts[1] through VariableNames.valueOf. That call
	 * throws IllegalArgumentException for a name outside the enum. A single-part name found
	 * nowhere returns "" as the whole new key, not just an empty placeholder.
	 */
	public String doReplacement(String[] parts, String key, String template, String matcher) {
		if (VariableUtils.isSystemAlias(parts[0])) {
			return key;
		}
		// Needs exactly "customTransactionFields.<name>"; "customTransactionFields.orderId" reads
		// field "orderId" of the current service invoke event. With one part or three parts, the
		// placeholder becomes "".
		if ("customTransactionFields".equals(parts[0])) {
			if (parts.length != 2) {
				String errorKey = key;
				logger.debugString(() -> "Wrong syntax for customTransactionFields used in the variable " + errorKey
						+ ". Returning empty string");
				return replace(key, template, "");
			}
			return replace(key, template, ServiceInvokeEventHolder.getCurrentServiceInvokeEvent().getCustomFields().get(parts[1]));
		}

		// Single-part syntax: system variables first, then custom variables
		if (parts.length == 1) {
			// System names win, so a custom variable called "date" is never reached through this
			// single-part syntax.
			String systemVariable = getSystemVariable(parts[0]);
			if (systemVariable != null) {
				return replace(key, template, systemVariable);
			}
			Object customVariableObj = getCustomVariable(parts[0]);
			if (customVariableObj != null) {
				// The stored object is used through toString, so non-String custom values resolve
				// to their text form.
				return resolveCustomVariable(customVariableObj.toString(), key, template, parts[0]);
			}
		}
		// The lookup key is the full placeholder body, so even a dotted body such as "a.b.c"
		// matches a global simple alias before any HTTP area is tried.
		String simpleAlias = getSimpleAlias(matcher);
		if (CollectionUtils.neitherNullNorEmpty(simpleAlias)) {
			return replace(key, template, simpleAlias);
		}
		if (parts.length == 1) {
			return "";
		}
		// parts[0] (request/response) is not checked here; headers, query and payload look at the
		// template's prefix themselves.
		switch (VariableNames.valueOf(parts[1])) {
		case headers:
			key = getReplacedHeader(key, parts[2], template);
			break;
		case query:
			key = getReplacedQuery(key, parts[2], template);
			break;
		case payload:
			// The whole body is passed on instead of parts because extractValueFromPayload splits
			// "||" alternatives itself.
			key = replace(key, template, extractValueFromPayload(matcher, template));
			break;
		case path:
			// Needed because only the full constructor receives a path; the other constructors
			// leave it null.
			lazyInitPath();
			key = getReplacedPath(parts, key, template);
			break;
		case httpMethod:
			lazyInitHttpMethod();
			key = replace(key, template, httpMethod);
			break;
		case statusCode:
			lazyInitStatusCode();
			// A status code absent from both the constructor and the context yields "" rather than
			// "null".
			key = replace(key, template, statusCode == null ? "" : statusCode.toString());
			break;
		case statusMessage:
			lazyInitStatusMsg();
			key = replace(key, template, statusMessage);
			break;
		case authorization:
			// parts[2] may be dotted again, e.g. "claims.sub", and getValueFromAuthResponse
			// tokenizes it further.
			String response = getValueFromAuthResponse(parts[2]);
			key = replace(key, template, response);
			break;
		case correlationID:
			// The correlation ID comes from the logging context bound to the current thread, not
			// from the message context.
			ILoggingContext loggingContext = LoggingContextSupplier.getInstance().getContextForCurrentThread();
			String correlationId = (String) PGUuidStringGenerator.getCorrelationIDFromCntxWrapper(loggingContext);
			key = replace(key, template, correlationId);
			break;
		case application:
			String value = getValueFromApplication(parts[2]);
			key = replace(key, template, value);
			break;
		case isSoapToRest:
			// An absent "pg:convertToSoap" property resolves to the text "false".
			String isSOAPToRest = (String) context.getProperty("pg:convertToSoap");
			if (isSOAPToRest == null) {
				isSOAPToRest = "false";
			}
			key = replace(key, template, isSOAPToRest);
			break;
		// Unknown key: no transformation is required.
		default:
		}
		return key;
	}

	// Some template replacements
	private String replace(String key, String template, String replacement) {
		// Replaces every literal occurrence of the template. A null replacement becomes "", so
		// getters returning null never leave the text "null" in the result.
		return key.replace(template, replacement == null ? "" : replacement);
	}

	/**
	 * Returns null only when the name is not a system variable, or when the context lookup yields
	 * nothing or fails, letting doReplacement fall through to custom variables; "" means found but
	 * empty. Dates use the JVM default time zone, "yyyy-MM-dd" for dates and 24-hour "HH:mm"
	 * without seconds for times.
	 */
	private String getSystemVariable(String varName) {
		switch (varName) {
		case "empty":
			return "";
		case "ERROR_MESSAGE":
			String errorMessage = (String) context.getProperty("ERROR_MESSAGE");
			if (errorMessage == null) {
				return "";
			}
			return errorMessage;
		case "DATE":
		case "date":
			return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		case "TIME":
		case "time":
			return new SimpleDateFormat("HH:mm").format(new Date());
		case "apiId":
			// Casts the context to GatewayMessageContext; a message without a resolved service
			// yields "".
			Service service = ((GatewayMessageContext) context).getService();
			return service == null ? "" : service.getApiId();
		case "apiVersion":
			Service svc = ((GatewayMessageContext) context).getService();
			return svc == null ? "" : svc.getApiVersion();
		case "packageId":
			// These read the service invoke event bound to the current call, as
			// customTransactionFields does.
			return ServiceInvokeEventHolder.getCurrentServiceInvokeEvent().getPackageId();
		case "planId":
			return ServiceInvokeEventHolder.getCurrentServiceInvokeEvent().getPlanId();
		case "providerTime":
			return String.valueOf(ServiceInvokeEventHolder.getCurrentServiceInvokeEvent().getProviderRoundTripMillis());
		case "STATUS_CODE":
			lazyInitStatusCode();
			return statusCode == null ? "" : statusCode.toString();
		default:
			String systemContextVariable = varSyntaxVsSystemContextVarName.get(varName);
			String systemVariableName;
			// A name outside the map that starts with "soapHeaders[" is rewritten, e.g.
			// "soapHeaders[Action]" becomes "SOAP_HEADERS[Action]"; any other unknown name stays
			// null and getSystemCtxVariable returns null.
			if (systemContextVariable == null && varName.startsWith("soapHeaders[")) {
				systemVariableName = varName.replace("soapHeaders[", "SOAP_HEADERS[");
			} else {
				systemVariableName = systemContextVariable;
			}
			return getSystemCtxVariable(systemVariableName);
		}
	}

	/**
	 * Resolves a context variable name through MediatorFacade and BaseContextVariableManager and
	 * returns its toString. Failures are logged at warn, with the stack trace at debug, and turned
	 * into null, so a broken system variable falls back to custom variables.
	 */
	private String getSystemCtxVariable(String systemVariableName) {
		if (systemVariableName == null) {
			return null;
		}
		// Native endpoint is only returned for the response stage.
		if (systemVariableName.equals(MediatorContextVariableType.NATIVE_ENDPOINT.getName()) && !context.isResponse()) {
			return "";
		}
		try {
			QName varNameQ = MediatorFacade.getContextVariableName(systemVariableName);
			Serializable serValue = BaseContextVariableManager.inst().getContextVariableValue(varNameQ, context);
			if (serValue == null) {
				return null;
			}
			return serValue.toString();
		} catch (Exception e) {
			logger.warnString("Exception occurred while trying to read the system variable " + systemVariableName
					+ " Exception details: " + e.getMessage());
			logger.debugStackTrace(() -> "Exception occurred while trying to read the system variable "
					+ systemVariableName + " Exception details: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The set lives in a context property and is fetched on every call, so a mark made by one
	 * instance applies to all others on the message.
	 */
	public boolean isReadOnlyCustomVariable(String variable) {
		HashSet<String> readonlyCustomVariables = lazyInitReadonlyCustomVariables();
		return readonlyCustomVariables.contains(variable);
	}

	public void markCustomVariableAsReadOnly(String variable) {
		HashSet<String> readonlyCustomVariables = lazyInitReadonlyCustomVariables();
		readonlyCustomVariables.add(variable);
	}

	public Object getCustomVariable(String variable) {
		lazyInitCustomVariablesMap();
		return customVariablesMap.get(variable);
	}

	/**
	 * Throws only when the name is marked read-only and already has a value; a read-only variable
	 * with no value yet may still be set once. The same message code is logged before the
	 * exception is raised.
	 */
	public void validateReadonlyCustomVariableNotExists(String variable) {
		boolean isReadOnly = isReadOnlyCustomVariable(variable);
		if (!isReadOnly) {
			return;
		}
		if (getCustomVariable(variable) == null) {
			return;
		}
		LOG_RES.logger().error("0300.0027", variable);
		throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION, this.getClass(), "0300.0027", variable);
	}

	/**
	 * Three targets: "customTransactionFields.<name>" goes to the current invoke event's custom
	 * fields, "xpathNamespaces.<prefix>" to both namespace maps, and anything else to the shared
	 * custom map. Values for the first two are cast to String, so other types throw
	 * ClassCastException. No modified flag is set, but the custom map is the context-property
	 * instance, so the write is visible through the context.
	 */
	public void setCustomVariable(String variable, Object value) {
		String customTransactionFieldsPrefix = "customTransactionFields.";
		if (variable.startsWith(customTransactionFieldsPrefix)) {
			String customTransactionVariable = variable.substring(customTransactionFieldsPrefix.length());
			ServiceInvokeEventHolder.getCurrentServiceInvokeEvent().getCustomFields().put(customTransactionVariable, (String) value);
			return;
		}
		String xpathNamespacesPrefix = "xpathNamespaces.";
		if (variable.startsWith(xpathNamespacesPrefix)) {
			String prefix = variable.substring(xpathNamespacesPrefix.length());
			// Initializing the map also creates the XPATH_NAMESPACES context property if absent,
			// which the next statement casts and updates so later instances see the new prefix.
			lazyInitNamespacesMap(null);
			nsMap.put(prefix, (String) value);
			((Map<String, String>)context.getProperty(XPATH_NAMESPACES)).put(prefix, (String) value);;
			return;
		}
		lazyInitCustomVariablesMap();
		customVariablesMap.put(variable, value);
	}

	public void removeCustomVariable(String variable) {
		lazyInitCustomVariablesMap();
		customVariablesMap.remove(variable);
	}

	/**
	 * Looked up by the complete placeholder body, e.g. "myAlias".
	 */
	private String getSimpleAlias(String aliasName) {
		Map<String, String> simpleAliases = lazyInitSimpleAliases();
		return simpleAliases.get(aliasName);
	}

	/**
	 * Built once per message and cached in the SIMPLE_ALIASES context property. The first call
	 * loads every simple alias from the "aliasManager" bean and keeps only those with an empty
	 * stage list.
	 */
	private Map<String, String> lazyInitSimpleAliases() {
		Map<String, String> simpleAliasesMap;
		simpleAliasesMap = (Map<String, String>) context.getProperty(SIMPLE_ALIASES);
		if (simpleAliasesMap != null) {
			return simpleAliasesMap;
		}
		IAliasManager aliasManager = ((IAliasManager) ConfigProvider.getInstance().getBeanProvider().getBean("aliasManager"));
		List<Alias> allSimpleAliases = aliasManager.getAliasByType(AliasType.simple);
		simpleAliasesMap = new HashMap<String, String>();
		for (Alias alias : allSimpleAliases) {
			SimpleAlias simpleAlias = (SimpleAlias) alias;
			// We are interested only in Global Simple Aliases
			if (CollectionUtils.isEmpty(simpleAlias.getStage())) {
				simpleAliasesMap.put(simpleAlias.getName(), simpleAlias.getValue());
			}
		}
		context.setProperty(SIMPLE_ALIASES, simpleAliasesMap);
		return simpleAliasesMap;
	}

	/**
	 * A no-op once nsMap exists, so policy namespaces passed on later calls are ignored. Policy
	 * prefixes override context prefixes of the same name, and being merged into a copy they don't
	 * leak into the shared context map.
	 */
	private void lazyInitNamespacesMap(Map<String, String> policyNamespaces) {
		if (nsMap != null) {
			return;
		}
		Map<String, String> contextNamespaces = (Map<String, String>) context.getProperty(XPATH_NAMESPACES);
		if (contextNamespaces == null) {
			contextNamespaces = new HashMap<>();
			context.setProperty(XPATH_NAMESPACES, contextNamespaces);
		}
		nsMap = new HashMap<String, String>();
		nsMap.putAll(contextNamespaces);
		if (policyNamespaces != null) {
			nsMap.putAll(policyNamespaces);
		}
	}

	/**
	 * A value starting with "$" is treated as a template, resolved with getValue and stored back
	 * in resolved form, so it is evaluated once per message. A variable holding "${time}" keeps
	 * the time of its first use afterwards.
	 */
	private String resolveCustomVariable(String customVariableValue, String key, String template,
			String customVariableName) {
		if (customVariableValue.startsWith("$")) {
			String replacedValue = getValue(customVariableValue);
			customVariablesMap.put(customVariableName, replacedValue);
			return replace(key, template, replacedValue);
		}
		return replace(key, template, customVariableValue);
	}

	// Private methods to provide actual values for variables
	private String getReplacedPath(String[] parts, String key, String template) {
		// Three forms: "request.path" gives the whole path, a third part starting with the REGEX
		// type name gives the regex's first match in the path, and any other third part is a URL
		// parameter name. With path "/orders/42/items" and "regex[\d+]", the first match "42"
		// fills the placeholder. An unknown parameter name is returned literally by
		// replaceUrlParam.
		if (parts.length > 2) {
			if (parts[2].startsWith(PayloadIdentifierTypes.REGEX.toString())) {
				Pattern regExPattern = Pattern.compile(StringUtils.substringBetween(parts[2], "[", "]"));
				Matcher regExMatcher = regExPattern.matcher(path);
				if (regExMatcher.find()) {
					String regexMatch = regExMatcher.group();
					Pattern pathPattern = Pattern.compile(regexMatch);
					Matcher pathMatcher = pathPattern.matcher(path);
					while (pathMatcher.find()) {
						// The first iteration already replaces every occurrence of the template,
						// so later finds change nothing.
						key = replace(key, template, pathMatcher.group());
					}
				}
			} else {
				key = replace(key, template, replaceUrlParam(parts[2]));
			}
		} else {
			key = replace(key, template, path);
		}
		return key;
	}

	/**
	 * The first dotted token picks a field of the identified application. "claims" and "headers"
	 * read one more token, and any other token is handed to checkOtherIdentifiers. No identified
	 * application, or an empty part, yields "".
	 */
	private String getValueFromApplication(String part) {
		Application identifiedApp = ((GatewayMessageContext) context).getIdentifiedApp();
		if (identifiedApp == null) {
			return StringUtils.EMPTY;
		}
		String response = StringUtils.EMPTY;
		StringTokenizer stringTokenizer = new StringTokenizer(part, ".");
		if (stringTokenizer.hasMoreTokens()) {
			String key = stringTokenizer.nextToken();
			switch (key) {
			case "id":
				response = identifiedApp.getApplicationID();
				break;
			case "name":
				response = identifiedApp.getName();
				break;
			case "version":
				response = identifiedApp.getVersion();
				break;
			case "description":
				response = identifiedApp.getDescription();
				break;
			case "partnerId":
				response = identifiedApp.getPartnerId();
				break;
			case "claims":
				response = getClaims(stringTokenizer, identifiedApp);
				break;
			case "headers":
				response = getHeaders(stringTokenizer, identifiedApp);
				break;
			default:
				response = checkOtherIdentifiers(key, identifiedApp);
				break;
			}
		}
		return response;
	}

	/**
	 * Parses forms like "token[1]": the type is the text before '[' and the index the text between
	 * brackets. It then returns that element of the first identifier of the matching type. Without
	 * brackets the index stays -1 and the result is "". An unknown type, a non-numeric index or an
	 * index out of range also gives "".
	 */
	private String checkOtherIdentifiers(String key, Application identifiedApp) {
		String identifierType = StringUtils.substringBefore(key, "[");
		Matcher arrayMatcher = expressionPattern.matcher(key);
		int arrayIndex = -1;
		if (arrayMatcher.find()) {
			try {
				arrayIndex = Integer.parseInt(arrayMatcher.group(1));
			} catch (NumberFormatException e) {
				logger.warnString("Exception occurred while parsing the array index for application identifier " + key);
				logger.debugStackTrace(
						() -> "Exception occurred while parsing the array index for application identifier " + key, e);
				return StringUtils.EMPTY;
			}
		}
		List<String> identifierValues = null;
		switch (identifierType) {
		case "hostname":
			identifierValues = getIdentifierValues(identifiedApp, IdentifierType.hostNameAddress);
			break;
		case "payloadIdentifier":
			identifierValues = getIdentifierValues(identifiedApp, IdentifierType.payloadElement);
			break;
		case "team":
			identifierValues = getIdentifierValues(identifiedApp, IdentifierType.accessProfile);
			break;
		case "token":
			identifierValues = getIdentifierValues(identifiedApp, IdentifierType.token);
			break;
		case "username":
			identifierValues = getIdentifierValues(identifiedApp, IdentifierType.httpBasicAuth);
			break;
		case "wssUsername":
			identifierValues = getIdentifierValues(identifiedApp, IdentifierType.wssecUsernameToken);
			break;
		default:
			break;
		}
		if (identifierValues == null) {
			return StringUtils.EMPTY;
		}
		if (arrayIndex >= 0 && arrayIndex < identifierValues.size()) {
			return identifierValues.get(arrayIndex);
		}
		return StringUtils.EMPTY;
	}

	// This method reads a jwt claims identifier and return claims.<<claim-name>>
	private String getClaims(StringTokenizer stringTokenizer, Application identifiedApp) {
		if (stringTokenizer.hasMoreTokens()) {
			String claimKey = stringTokenizer.nextToken();
			for (ApplicationIdentifier applicationIdentifier : identifiedApp.getIdentifiers()) {
				if (applicationIdentifier.getType() == IdentifierType.jwtClaims) {
					String value = getIdentifierValue(claimKey, applicationIdentifier);
					if (value != null) {
						return value;
					}
				}
			}
			// Claim not found. Return empty String.
		}
		return StringUtils.EMPTY;
	}

	// This method reads a HTTP headers identifier and return headers.<<header-name>>
	private String getHeaders(StringTokenizer stringTokenizer, Application identifiedApp) {
		if (stringTokenizer.hasMoreTokens()) {
			String headerName = stringTokenizer.nextToken();
			for (ApplicationIdentifier applicationIdentifier : identifiedApp.getIdentifiers()) {
				if (applicationIdentifier.getType() == IdentifierType.httpHeaders) {
					String value = getIdentifierValue(headerName, applicationIdentifier);
					if (value != null) {
						return value;
					}
				}
			}
		}
		// Header not found. Return empty string.
		return StringUtils.EMPTY;
	}

	/**
	 * Only the first identifier of the given type is used; null signals that the application has
	 * none.
	 */
	private List<String> getIdentifierValues(Application identifiedApp, IdentifierType identifierType) {
		for (ApplicationIdentifier applicationIdentifier : identifiedApp.getIdentifiers()) {
			if (applicationIdentifier.getType() == identifierType) {
				return applicationIdentifier.getAllValues();
			}
		}
		return null;
	}

	/**
	 * Each stored value is parsed as a JSON object and searched for the key; the first non-null
	 * hit wins. An unparsable value stops the scan with "" rather than null, so the calling loop
	 * returns "" at once instead of trying later identifiers. null means no value held the key.
	 */
	private String getIdentifierValue(String key, ApplicationIdentifier applicationIdentifier) {
		for (String jsonString : applicationIdentifier.getAllValues()) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				Map<String, String> map = mapper.readValue(jsonString, Map.class);
				String value = map.get(key);
				if (value == null) {
					continue;
				}
				return value;
			} catch (IOException e) {
				logger.warnString(
						"Exception occured while parsing the identifier " + applicationIdentifier.getType() + ": " + jsonString);
				logger.debugStackTrace(() -> "Exception occured while parsing the identifier " + applicationIdentifier.getType()
						+ ": " + jsonString, e);
				return StringUtils.EMPTY;
			}
		}
		return null;
	}

	/**
	 * Uses the auth response given to the constructor, or else the "gateway.authResponse"
	 * property. "claims.<name>" reads that claim's value through toString. Any exception, for
	 * example a claim that isn't present, is logged and the value gathered so far is returned,
	 * which is still "" when the exception occurs. A null getter result becomes "". The "apiKey"
	 * case falls through into the empty default, which changes nothing.
	 */
	private String getValueFromAuthResponse(String field) {
		lazyInitAuthResponse();
		String response = "";
		try {
			StringTokenizer stringTokenizer = new StringTokenizer(field, ".");
			if ((authResponse != null) && stringTokenizer.hasMoreTokens()) {
				String key1 = stringTokenizer.nextToken();
				switch (key1) {
				case "clientId":
					response = authResponse.getClientId();
					break;
				case "userName":
					response = authResponse.getUserName();
					break;
				case "issuer":
					response = authResponse.getIssuer();
					break;
				case "authHeader":
					response = authResponse.getAuthHeader();
					break;
				case "incomingToken":
					response = authResponse.getIncomingToken();
					break;
				case "audience":
					response = authResponse.getAudience();
					break;
				case "claims":
					if (stringTokenizer.hasMoreTokens()) {
						String key2 = stringTokenizer.nextToken();
						response = authResponse.getClaimsSet().getClaim(key2).getClaimValue().toString();
					}
					break;
				case "apiKey":
					Object incomingAPIKey = context.getProperty("incomingAPIKeyHeader");
					if (incomingAPIKey instanceof String) {
						response = (String) incomingAPIKey;
					}
				default:
				}
			}
			if (response != null) {
				return response;
			}
			return "";
		} catch (Exception e) {
			logger.warnString("Exception occured while extracting value from given variable" + e.getMessage());
			logger.debugStackTrace(() -> "Exception occured while extracting value from given variable" + e.getMessage(), e);
			return response;
		}
	}

	/**
	 * The template's prefix picks the source: "${request." and "${response." read the context's
	 * current request or response headers through RuntimeHttpUtils, while other prefixes read this
	 * instance's copy, which includes pending edits. Names match regardless of case.
	 */
	protected String getReplacedHeader(String key, String value, String template) {
		Map<String, String> headers;
		if (template.startsWith("${request.")) {
			headers = RuntimeHttpUtils.getRequestHeaders(context);
		} else if (template.startsWith("${response.")) {
			headers = RuntimeHttpUtils.getResponseHeaders(context);
		} else {
			headers = this.headers;
		}
		String header = RuntimeHttpUtils.getHeaderIgnoreCase(headers, value);
		return replace(key, template, header);
	}

	/**
	 * Query parameters come from the context if not supplied. If none exist there and the whole
	 * key starts with "${request", the reader's query map for the "requestPayloadProcessing" stage
	 * is used instead.
	 */
	protected String getReplacedQuery(String key, String value, String template) {
		lazyInitQuery();
		String query = null;
		if (this.query != null) {
			query = getRepeatedQuery(this.query, value);
		} else if (key.startsWith("${request") && mcReader.getQueryMap("requestPayloadProcessing") != null) {
			query = getRepeatedQuery(mcReader.getRepeatedQueryMap("requestPayloadProcessing"), value);
		}
		return replace(key, template, query);
	}

	/**
	 * null for a missing parameter, which replace turns into "".
	 */
	private String getRepeatedQuery(Map<String, Object> map, String key) {
		Object queryObject = map.get(key);
		if (queryObject == null) {
			return null;
		}
		return RuntimeHttpUtils.getQueryValue(key, queryObject);
	}

	/**
	 * Falls back to the name itself. With resource "/orders/{id}" and path "/orders/42", "id"
	 * gives "42", while "orders" has no mapping and stays "orders".
	 */
	private String replaceUrlParam(String part) {
		return urlParamMap.get(part) == null ? part : urlParamMap.get(part);
	}

	/**
	 * First records the modified flags, then fetches any maps already in the current span, so
	 * several writeBacks in one span add to the same record. Each flagged area then stores its
	 * original value from the reader and its new value, and is written out. Custom variables are
	 * set as a property on the writer's context. Areas whose flags are false are neither traced
	 * nor written.
	 */
	public void writeBack(MessageContextWriter messageContextWriter) throws Exception {
		setModificationDataInTracer();
		Map<String, Object> inputMap = getMapFromCurrentSpan("transformationConfiguration", true);
		Map<String, Object> outputMap = getMapFromCurrentSpan("transformationConfiguration", false);

		if (isHeadersModified) {
			setDataInMapForTracing("headers", inputMap, () -> Optional.ofNullable(mcReader).map(
							MessageContextReader::getHeaders).orElse(null), outputMap
					, headers);
			messageContextWriter.writeHeaders(headers);
		}
		if (isQueryModified) {
			setDataInMapForTracing("query", inputMap, () -> Optional.ofNullable(mcReader).map(
							MessageContextReader::getQueryMap).orElse(null), outputMap,
					query);
			// The writer receives a query string built from the map by
			// RuntimeHttpUtils.getQueryPart, not the map itself.
			messageContextWriter.writeQuery(RuntimeHttpUtils.getQueryPart(query, context));
		}
		if (isPathModified) {
			setDataInMapForTracing("path", inputMap, () -> Optional.ofNullable(mcReader).map(
							MessageContextReader::getPath).orElse(null), outputMap,
					path);
			messageContextWriter.writePath(path);
		}
		if (isHttpMethodModified) {
			setDataInMapForTracing("httpMethod", inputMap, () -> Optional.ofNullable(mcReader).map(
							MessageContextReader::getHttpMethod).orElse(null), outputMap,
					httpMethod);
			messageContextWriter.writeHttpMethod(httpMethod);
		}
		if (isStatusModified) {
			setDataInMapForTracing("statusCode", inputMap, () -> Optional.ofNullable(mcReader).map(
							MessageContextReader::getStatusCode).orElse(null), outputMap,
					statusCode);
			setDataInMapForTracing("statusMessage", inputMap, () -> Optional.ofNullable(mcReader).map(
					MessageContextReader::getStatusMessage).orElse(null), outputMap, statusMessage);
			messageContextWriter.writeStatus(statusCode, statusMessage);
		}
		if (isPayloadModified) {
			setDataInMapForTracing("payload", inputMap , () -> getPayloadForTracing(), outputMap,
					payload);
			messageContextWriter.writePayload(payload);
		}
		if (isCustomVariablesModified) {
			setDataInMapForTracing("customContextVariables", inputMap, () -> Optional.ofNullable(mcReader)
							.map(mr -> mcReader.getContext().getProperty("mashup.custom.pipeline.variables")).orElse(null),
					outputMap, customVariablesMap);
			messageContextWriter.getMessageContext().setProperty("mashup.custom.pipeline.variables",
					customVariablesMap);
		}
		GatewayTracer.instance.get().input("transformationConfiguration", () -> inputMap);
		GatewayTracer.instance.get().output("transformationConfiguration", () -> outputMap);
	}

	/**
	 * Reuses the span's existing map when there is one, so the caller's puts accumulate into the
	 * same object before it is stored back.
	 */
	private Map<String, Object> getMapFromCurrentSpan(String key, boolean isInput) {
		Map<String, Object> inputMap;
		Object value = isInput ? GatewayTracer.instance.get().getInputValueFromCurrentSpan(key) :
				GatewayTracer.instance.get().getOutputValueFromCurrentSpan(key);
		if (value instanceof Map) {
			inputMap = (Map<String, Object>) value;
		} else {
			inputMap = new HashMap<>();
		}
		return inputMap;
	}

	/**
	 * The first writeBack in a span records each flag as it is; afterwards only true is written,
	 * so a later false never clears an earlier true. The response stage records the status flag,
	 * while the request stage records query, path and HTTP method.
	 */
	private void setModificationDataInTracer() {
		BiConsumer<String, Boolean> consumer = (key, value) -> {
			Object valueFromCurrentSpan = GatewayTracer.instance.get().getOutputValueFromCurrentSpan(key);
			if (valueFromCurrentSpan == null) {
				GatewayTracer.instance.get().output(key, () -> value);
			} else if (value.equals(true)) {
				GatewayTracer.instance.get().output(key, () -> true);
			}
		};
		consumer.accept("isHeadersModified", isHeadersModified);
		consumer.accept("isPayloadModified", isPayloadModified);
		consumer.accept("isCustomVariablesModified", isCustomVariablesModified);
		if (isResponseStage) {
			consumer.accept("isStatusModified", isStatusModified);
		}
		else {
			consumer.accept("isQueryModified", isQueryModified);
			consumer.accept("isPathModified", isPathModified);
			consumer.accept("isHttpMethodModified", isHttpMethodModified);
		}
	}

	/**
	 * Returns the payload as the reader last saw it, before any edit here; a missing reader or any
	 * read failure yields "".
	 */
	private String getPayloadForTracing() {
		try {
			if (mcReader == null) {
				return "";
			}
			return mcReader.getPayload();
		}
		catch (Exception e) {
			LOG_RES.logger().debugString(() -> "Error occurred while reading payload for tracing: " + e.getMessage());
			return "";
		}
	}

	/**
	 * Suppliers run only while the tracer is active, so the original payload isn't read when
	 * tracing is off. putIfAbsent keeps the first-seen input per span, while the output is always
	 * overwritten with the latest value.
	 */
	private void setDataInMapForTracing(String key, Map<String, Object> inputMap,
			Supplier<Object> inputObjectSupplier, Map<String, Object> outputMap,
			Object outputObject) {
		if (GatewayTracer.instance.get().isActive()) {
			inputMap.putIfAbsent(key, inputObjectSupplier.get());
			outputMap.put(key, outputObject);
		}
	}

	/**
	 * Each placeholder in the key receives the same raw value; resolving "${...}" inside the value
	 * happens per branch in replaceValues.
	 */
	public void setValue(String key, String value) {
		Matcher m = pattern.matcher(key);
		while (m.find()) {
			String[] parts = m.group(1).split(SEPERATOR, 3);
			replaceValues(key, value, parts, context);
		}
	}

	/**
	 * A single-part name sets a custom variable. A "jms" prefix is ignored unless the
	 * input_protocol property is "jms". Headers first drop any existing entry whatever its letter
	 * case, then store the new spelling, so no case-variant duplicates stay. A non-numeric
	 * statusCode throws NumberFormatException here, unlike setStatusCode. Unmatched enum names
	 * store parts[1] as a custom variable.
	 */
	protected void replaceValues(String key, String value, String[] parts, MessageContext context) {
		String inputProtocol = (String) context.getProperty("input_protocol");

		// Single-part syntax sets a custom variable
		if (parts.length == 1) {
			String customVariableValue = getValue(value);
			if (customVariableValue != null) {
				lazyInitCustomVariablesMap();
				customVariablesMap.put(parts[0], customVariableValue);
				isCustomVariablesModified = true;
			}
			return;
		}
		if (parts[0].equalsIgnoreCase("jms")) {
			if (inputProtocol == null || inputProtocol.equalsIgnoreCase("jms") == false) {
				return;
			}
		}
		switch (VariableNames.valueOf(parts[1])) {
		case headers:
			RuntimeHttpUtils.removeHeader(headers, parts[2]);
			headers.put(parts[2], getValue(value));
			isHeadersModified = true;
			break;
		case query:
			lazyInitQuery();
			query.put(parts[2], getValue(value));
			isQueryModified = true;
			break;
		case payload:
			String extractedPayload = getValue(value);
			// The full key, wrapper included, is passed on because setPayload splits "||"
			// alternatives itself; "${request.payload}" splits into two parts and replaces the
			// whole payload.
			setPayload(key, extractedPayload);
			break;
		case path:
			setPath(key, value, parts);
			break;
		case statusCode:
			statusCode = Integer.parseInt(getValue(value));
			isStatusModified = true;
			break;
		case statusMessage:
			statusMessage = getValue(value);
			isStatusModified = true;
			break;
		default:
			String customVariableValue = getValue(value);
			if (customVariableValue != null) {
				customVariablesMap.put(parts[1], customVariableValue);
				isCustomVariablesModified = true;
			}
		}
	}

	/**
	 * The value is resolved before use. Two parts replace the whole path. A regex part quotes its
	 * first match and replaces every literal occurrence: path "/v1/orders/v1" with "regex[v\d]"
	 * and value "v2" gives "/v2/orders/v2". A parameter part replaces one "/segment" and keeps its
	 * trailing slash: for resource "/orders/{id}", setting id to "99" turns "/orders/42/items"
	 * into "/orders/99/items". A failed match logs and leaves path and flag unchanged.
	 */
	private void setPath(String key, String value, String[] parts) {
		String replaceValue = getValue(value);
		// If we just need to replace the full path
		if (parts.length == 2) {
			path = replaceValue;
			isPathModified = true;
			return;
		}
		// Regex context replacement
		if (parts[2].startsWith(PayloadIdentifierTypes.REGEX.toString())) {
			// from the second part, extract the regex.
			Matcher regexMatcher = expressionPattern.matcher(parts[2]);
			String regex = "";
			if (regexMatcher.find()) {
				regex = regexMatcher.group(1);
			}
			Pattern regExPattern = Pattern.compile(regex);
			Matcher regExMatcher = regExPattern.matcher(path);
			if (!regExMatcher.find()) {
				logger.info("0103.0074", regex, path);
				return;
			}
			String regexMatch = regExMatcher.group();
			Pattern pathPattern = Pattern.compile(Pattern.quote(regexMatch));
			Matcher pathMatcher = pathPattern.matcher(path);
			path = pathMatcher.replaceAll(Matcher.quoteReplacement(replaceValue));
		} else {
			// Url parameter replacement
			Pattern pathPattern = Pattern.compile(LEADING_SLASH + Pattern.quote(replaceUrlParam(parts[2])) + PATH_END_REGEX);
			Matcher pathMatcher = pathPattern.matcher(path);
			if (!pathMatcher.find()) {
				logger.info("0103.0072", key);
				return;
			}
			// The pattern consumed the leading slash, so one is added back when the value lacks
			// it.
			if (!replaceValue.startsWith(SLASH)) {
				replaceValue = SLASH + replaceValue;
			}
			path = pathMatcher.replaceAll(Matcher.quoteReplacement(replaceValue) + "$1");
		}
		isPathModified = true;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
		isHttpMethodModified = true;
	}

	/**
	 * A non-numeric code is logged and ignored, leaving the previous code and the modified flag as
	 * they were.
	 */
	public void setStatusCode(String statusCode) {
		try {
			this.statusCode = Integer.parseInt(statusCode);
			isStatusModified = true;
		} catch (NumberFormatException nex) {
			logger.errorString("Status code - " + statusCode + " is not valid to set it in response. ");
		}
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
		isStatusModified = true;
	}

	/**
	 * Only the first placeholder is handled. Headers are removed by their case-insensitive key,
	 * query keys by exact name, and path through removePath; any other area is ignored.
	 */
	public void remove(String key) {
		Matcher m = pattern.matcher(key);
		if (m.find()) {
			String[] parts = m.group(1).split(SEPERATOR, 3);
			switch (VariableNames.valueOf(parts[1])) {
			case headers:
				String headerKey = RuntimeHttpUtils.getKeyIgnoreCase(headers, parts[2]);
				headers.remove(headerKey);
				isHeadersModified = true;
				break;
			case query:
				query.remove(parts[2]);
				isQueryModified = true;
				break;
			case path:
				removePath(key, parts);
				break;
			default:
			}
		}
	}

	/**
	 * Two parts empty the path. A regex part deletes every literal occurrence of its first match.
	 * A parameter part deletes "/segment" but keeps what follows: removing id from
	 * "/orders/42/items" with resource "/orders/{id}" gives "/orders/items".
	 */
	private void removePath(String key, String[] parts) {
		// Just set path to empty
		if (parts.length == 2) {
			path = "";
			isPathModified = true;
			return;
		}

		if (parts[2].startsWith(PayloadIdentifierTypes.REGEX.toString())) {
			// from the second part, extract the regex.
			String regex = StringUtils.substringBetween(parts[2], "[", "]");
			Pattern regExPattern = Pattern.compile(regex);
			Matcher regExMatcher = regExPattern.matcher(path);
			if (!regExMatcher.find()) {
				logger.info("0103.0074", regex, path);
				return;
			}
			String regexMatch = regExMatcher.group();
			Pattern pathPattern = Pattern.compile(Pattern.quote(regexMatch));
			Matcher pathMatcher = pathPattern.matcher(path);
			if (!pathMatcher.find()) {
				logger.info("0103.0072", key);
				return;
			}
			path = pathMatcher.replaceAll("");
		} else {
			Pattern pathPattern = Pattern.compile(LEADING_SLASH + Pattern.quote(replaceUrlParam(parts[2])) + PATH_END_REGEX);
			Matcher pathMatcher = pathPattern.matcher(path);
			if (!pathMatcher.find()) {
				logger.info("0103.0072", key);
				return;
			}
			path = pathMatcher.replaceAll("$1");
		}
		isPathModified = true;
	}

	/**
	 * Only "||" separates alternatives, so a single '|' such as the XPath union stays in its query.
	 */
	private void setPayload(String key, String value) {
		// One identifier is built per alternative, keyed by type, so a later alternative of the
		// same type replaces an earlier one. A two-part alternative replaces the whole payload at
		// once and skips the rest. PayloadDecisionMaker picks the handler and identifier; if it
		// finds none, or the handler's set throws, the payload and flag stay unchanged and the
		// error is logged only at debug.
		Map<String, PayloadIdentifier> identifiers = new HashMap<>();

		for (String alternative : key.split("\\|\\|")) {
			String expr = alternative.trim();
			String[] part = expr.split(SEPERATOR, 3);
			// no array means some replacement is needed on the full payload
			if (part.length == 2) {
				payload = value;
				isPayloadModified = true;
				return;
			}
			String exprType = StringUtils.substringBefore(part[2], "[");
			Matcher payloadMatcher = expressionPattern.matcher(part[2]);
			String queryExpression = "";
			if (payloadMatcher.find()) {
				queryExpression = payloadMatcher.group(1);
			}
			PayloadIdentifier identifier = new PayloadIdentifier(exprType, queryExpression);
			lazyInitNamespacesMap(null);
			identifier.setNamespaces(nsMap);
			identifiers.put(exprType, identifier);
		}
		PayloadDecisionMaker.PayloadIdentificationDecision decision = PayloadDecisionMaker.makeDecision(context, identifiers);
		IContentHandler contentHandler = decision.getHandler();
		IContent content = decision.getContent();
		PayloadIdentifier payloadIdentifier = decision.getPayloadIdentifier();
		if (contentHandler == null || payloadIdentifier == null) {
			return;
		}
		if (contentHandler instanceof IPayloadIdentificationHandler) {
			try {
				payload = ((IPayloadIdentificationHandler) contentHandler).set(payloadIdentifier, payload, value);
				isPayloadModified = true;
			} catch (Exception e) {
				logger.debugStackTrace(() -> "Exception occurred while setting the value from payload '"
						+ content.getAsString() + "', payload identifier type '" + payloadIdentifier.getType()
						+ "'and expression '" + payloadIdentifier.getExpression() + "'", e);
			}

		}
	}

	/**
	 * ${response.payload...} yields "" in the request stage unless fault handling is on. Two-part
	 * forms return the full payload from the reader and "native" alone returns the native payload.
	 * Otherwise identifiers are built per alternative, the handler is chosen by
	 * PayloadDecisionMaker and the content is picked by syntax and stage. Missing content, handler
	 * or identifier, a thrown exception or a null match all yield "".
	 */
	private String extractValueFromPayload(String key, String template) {
		boolean isResponseSyntax = template.startsWith("${response.");
		// Return empty for response payload in REQUEST processing
		if (isResponseSyntax && !isResponseStage && !isFaultHandling) {
			logger.debugString(
					() -> "Found ${response.payload} usage in request stage. Ignoring the variable and returning empty");
			return "";
		}
		boolean isRequestSyntax = template.startsWith("${request.");
		String value = null;
		Map<String, PayloadIdentifier> identifiers = new HashMap<>();
		boolean isNative = false;
		String[] part;
		// Only "||" separates alternatives, so a single '|' such as the XPath union stays in its query.
		for (String alternative : key.split("\\|\\|")) {

			String expr = alternative.trim();
			part = expr.split(SEPERATOR, 3);
			if (part.length == 2) {
				try {
					// the request payload syntax should return the full payload.
					return mcReader.getPayload(isRequestSyntax);
				} catch (Exception e) {
					logger.debugStackTrace(() -> "Exception occurred while extracting the value from payload.", e);
					return "";
				}
			}
			// native payload type

			isNative = part[2].startsWith("native");

			// "native.xpath[/a.b]" is split with a limit of 2 into "native" and "xpath[/a.b]", so
			// the type and expression come from the second piece.
			if (isNative && "native".equals(part[2])) {
				return mcReader.getNativePayload(isRequestSyntax);
			}

			// xpath/jsonpath
			String exprType = null;
			Matcher payloadMatcher = null;
			if (!isNative) {
				exprType = StringUtils.substringBefore(part[2], "[");
				payloadMatcher = expressionPattern.matcher(part[2]);
			} else {
				String[] nativeXpathExpr = part[2].split(SEPERATOR, 2);
				exprType = StringUtils.substringBefore(nativeXpathExpr[1], "[");
				payloadMatcher = expressionPattern.matcher(nativeXpathExpr[1]);
			}
			String queryExpression = "";
			if (payloadMatcher.find()) {
				queryExpression = payloadMatcher.group(1);
			}
			PayloadIdentifier identifier = new PayloadIdentifier(exprType, queryExpression);
			lazyInitNamespacesMap(null);
			identifier.setNamespaces(nsMap);
			identifiers.put(exprType, identifier);
		}
		PayloadDecisionMaker.PayloadIdentificationDecision decision = PayloadDecisionMaker.makeDecision(context, identifiers,
				!isNative && isRequestSyntax && isResponseStage);
		IContentHandler contentHandler = decision.getHandler();
		IContent content = null;
		boolean isFault = isFaultHandling;
		// Request syntax always reads with isFault false. During the response stage or fault
		// handling it takes the stored request content, or the stored input envelope for native
		// SOAP, instead of the decision's current content.
		if (isRequestSyntax) {
			isFault = false;
			// In the response stage or in error processing, read from the request content.
			if (isResponseStage || isFaultHandling) {
				// For SOAP the input envelope is reused
				if (isNative && context instanceof Axis2MessageContext) {
					content = ((GatewayMessageContext) context)
							.getContent(context.getProperty("inputEnvelope"));
				} else {
					content = ((GatewayMessageContext) context).getRequestContent();
				}
			} else {
				// In request stage get payload from decision.
				content = decision.getContent();
			}

		} else {
			content = decision.getContent();
		}
		PayloadIdentifier payloadIdentifier = decision.getPayloadIdentifier();
		if (content == null || contentHandler == null || payloadIdentifier == null) {
			return "";
		}
		if (contentHandler instanceof IPayloadIdentificationHandler) {
			try {

				if (isNative) {
					NativeContentPayloadIdentificationHandler identificationHandler = new NativeContentPayloadIdentificationHandler(
							(IPayloadIdentificationHandler) contentHandler);
					value = identificationHandler.getMatchingValue(content,
							((IPayloadIdentificationHandler) contentHandler).prepareInput(payloadIdentifier), context,
							isRequestSyntax);
				} else {

					value = ((IPayloadIdentificationHandler) contentHandler)
							.getMatchingValue(content,
									((IPayloadIdentificationHandler) contentHandler).prepareInput(payloadIdentifier),
									isFault);
				}
			} catch (Exception e) {
				IContent logContent = content;
				logger.debugStackTrace(
						() -> "Exception occurred while extracting the value from payload '" + logContent.getAsString()
								+ "', payload identifier type '" + payloadIdentifier.getType() + "'and expression '"
								+ payloadIdentifier.getExpression() + "'",
						e);
				return "";
			}
		}
		if (value == null) {
			value = "";
		}
		return value;
	}

	/**
	 * Once set, even to a map from the constructor, the context is not consulted again.
	 */
	private void lazyInitQuery() {
		if (query != null) {
			return;
		}
		query = RuntimeHttpUtils.getRepeatQueryParametersMap(context);
	}

	/**
	 * Reads the service finder match stored under "client.request.url-parts". Without one the path
	 * is "", and only a found match triggers lazyInitUrlParamMap.
	 */
	private void lazyInitPath() {
		if (path != null) {
			return;
		}
		ServiceFinderMatch finderMatch = (ServiceFinderMatch) context
				.getProperty("client.request.url-parts");
		// Avoid a null pointer exception when no finder match is present
		if (finderMatch == null) {
			path = "";
		} else {
			path = finderMatch.getResourcePath(false);
			lazyInitUrlParamMap(path);
		}
	}

	/**
	 * Pairs the REST resource template's segments with the request path's segments by position, up
	 * to the shorter of the two; StringTokenizer skips empty segments, so the leading slash
	 * doesn't count. For "/orders/{id}" and "/orders/42" it stores id=42. Once created, even
	 * empty, the map is never rebuilt.
	 */
	private void lazyInitUrlParamMap(String path) {
		if (urlParamMap != null) {
			return;
		}
		urlParamMap = new HashMap<String, String>();
		if (context instanceof RestMessageContext && path != null
				&& ((RestMessageContext) context).getResourcePath() != null) {
			String resourcePath = ((RestMessageContext) context).getResourcePath();
			StringTokenizer resourcePathtoken = new StringTokenizer(resourcePath, SLASH);
			StringTokenizer requestPathtoken = new StringTokenizer(path, SLASH);
			while (resourcePathtoken.hasMoreTokens() && requestPathtoken.hasMoreTokens()) {
				String urlParam = StringUtils.substringBetween(resourcePathtoken.nextToken(), "{", "}");
				String requestParam = requestPathtoken.nextToken();
				if (urlParam != null) {
					urlParamMap.put(urlParam, requestParam);
				}
			}
		}
	}

	/**
	 * REST contexts read the method object from the context, Axis2 contexts are fixed to "POST",
	 * and anything else gets "". The REST check comes first.
	 */
	private void lazyInitHttpMethod() {
		if (httpMethod != null) {
			return;
		}
		if (context instanceof RestMessageContext) {
			MethodType type = (MethodType) context.getProperty("HTTP_METHOD_OBJECT");
			httpMethod = type.toString();
		} else if (context instanceof Axis2MessageContext) {
			httpMethod = "POST";
		} else {
			httpMethod = "";
		}
	}

	/**
	 * Reads Axis2's HTTP status code property. It may stay null, in which case the property is
	 * read again on the next call.
	 */
	private void lazyInitStatusCode() {
		if (statusCode != null) {
			return;
		}
		statusCode = (Integer) context.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
	}

	/**
	 * A missing message becomes "", so later calls find it non-null and no longer read the
	 * context.
	 */
	private void lazyInitStatusMsg() {
		if (statusMessage != null) {
			return;
		}
		statusMessage = (String) context.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
		if (statusMessage == null) {
			statusMessage = "";
		}
	}

	/**
	 * Creates the map and stores it on the context when absent, so every instance on the message
	 * works on the same map object.
	 */
	private void lazyInitCustomVariablesMap() {
		if (customVariablesMap != null) {
			return;
		}
		Map<String, Object> customVariableMap = (Map<String, Object>) context.getProperty("mashup.custom.pipeline.variables");
		if (customVariableMap == null) {
			customVariablesMap = new HashMap<>();
			context.setProperty("mashup.custom.pipeline.variables", customVariablesMap);
		} else {
			customVariablesMap = customVariableMap;
		}
	}

	/**
	 * No field caches the set; each call fetches it from the context, creating and storing it on
	 * first use.
	 */
	private HashSet<String> lazyInitReadonlyCustomVariables() {
		HashSet<String> readonlyCustomVariables = (HashSet<String>) context.getProperty(CUSTOM_CONTEXT_READONLY_VARIABLES);
		if (readonlyCustomVariables == null) {
			readonlyCustomVariables = new HashSet<>();
			context.setProperty(CUSTOM_CONTEXT_READONLY_VARIABLES, readonlyCustomVariables);
		}
		return readonlyCustomVariables;
	}

	/**
	 * A response passed to the constructor takes precedence; the context property is read only
	 * when none was given.
	 */
	private void lazyInitAuthResponse() {
		if (authResponse != null) {
			return;
		}
		authResponse = (AuthStrategyResponse) context.getProperty("gateway.authResponse");
	}

	/**
	 * While on, ${response.payload...} resolves in the request stage, and payload lookups with
	 * response or unprefixed syntax pass isFault to the handler.
	 */
	public void setFaultHandling(boolean faultHandling) {
		this.isFaultHandling = faultHandling;
	}
	// Helper methods

	public static boolean isVariableFormat(String variable) {
		if(variable==null) {
			return false;
		}
		// The whole string must match: "${a}" and "${a}${b}" are true, because the reluctant group
		// may stretch to "a}${b", while "x${a}" is false.
		return variable.matches(VARIABLE_REGEX);
	}

	// Extract actual variable syntax out of it. For example ${request.path[/company]} -> request.path[/company]
	public static String extractVariable(String variableExpression) {
		if(variableExpression==null) {
			return "";
		}
		// Returns the body of the first placeholder only: "x${a}y${b}" gives "a", and text without
		// one gives "".
		Pattern pattern = Pattern.compile(VARIABLE_REGEX);
		Matcher m = pattern.matcher(variableExpression);
		if (m.find()) {
			return m.group(1);
		}
		return "";
	}

	/**
	 * Overrides whatever stage the constructor derived.
	 */
	public void setResponseStage(boolean responseStage) {
		isResponseStage = responseStage;
	}

	/**
	 * Mutable holder for one boolean flag saying whether a variable should be resolved.
	 */
	public static class VariableCheck {

		private boolean resolveVariable;

		public boolean isResolveVariable() {
			return resolveVariable;
		}

		public void setResolveVariable(boolean b) {
			resolveVariable = b;
		}
	}
}
