/*
 * Static helpers for the gateway's message-processing code, with no instance state. They read
 * configuration and policy beans through ConfigProvider lookups, find the service, REST operation
 * and declared parameters for a message context, and read or set properties on Axis2 or Synapse
 * contexts. They also turn string values into typed Jackson nodes and flatten a JSON schema
 * ProcessingReport into one bracketed line. The only shared mutable state is the cached host
 * address.
 */
package com.zallador.pg.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NumericNode;
import com.github.fge.jsonschema.core.report.LogLevel;
import com.github.fge.jsonschema.core.report.ProcessingMessage;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.Parameter;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.openapi.Components;
import com.zallador.apigateway.runtime.umc.ISUserManager;
import com.zallador.pg.common.ExtendedSettingsUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.http.PGHttpEndpoint;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.policy.IPolicyManager;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class BaseUtils {

	/**
	 * Cached host address: null means it has not been looked up yet, and an empty string means the
	 * lookup failed.
	 */
	private static String gatewayNodeIP;

	private static final String FGE_MESSAGE_NODE = "message";
	private static final String FGE_INSTANCE_NODE = "instance";
	private static final String FGE_POINTER_NODE = "pointer";
	private static final String FGE_REPORTS_NODE = "reports";
	private static final String FGE_LEVEL_NODE = "level";

	private static final String LEVEL_ERROR = "error";
	private static final String LEVEL_FATAL = "fatal";

	/**
	 * returns the IP Address of the Gateway host
	 *  
	 *  @return
	 */
	public static synchronized String getGatewayNodeIP() {
		if (gatewayNodeIP != null) {
			return gatewayNodeIP;
		}

		// The empty string is stored before the lookup so that a failed lookup is cached too;
		// later calls see a non-null field and return "" without retrying.
		gatewayNodeIP = "";

		try {
			gatewayNodeIP = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException ignore) {
		}

		return gatewayNodeIP;
	}

	/**
	 * return the service object
	 * 
	 * @param synCtx
	 * @return Service
	 */
	@Deprecated
	public static Service getService(MessageContext synCtx) {
		Service service = null;
	
		 // A RestMessageContext carries its Service directly, and any other context is expected to
		 // hold it under the "PGService" property.
		 if(synCtx instanceof RestMessageContext){
			service = ((RestMessageContext)synCtx).getService();
		} else{
			service = (Service)synCtx.getProperty("PGService");
		}
	
		
        return service;		
	}

	/**
	 * Returns null when the configManager bean is absent, when no Configuration of the given type
	 * exists, or when the key is not in its property map.
	 */
	public static Object getConfigurationPropertyValue(String type, String key) {
		IConfigurationManager mgr = (IConfigurationManager) ConfigProvider
				.getInstance().getBeanProvider().getBean("configManager");
		if (mgr == null) {
			return null;
		}
		Configuration destinationConfiguration = mgr.getConfiguration(type);
		if (destinationConfiguration != null) {
			Map<String, Object> properties = destinationConfiguration.getProperties();
			return properties.get(key);
		} else {
			return null;
		}
	}
	
	public static boolean getPropertyAsBoolean(String type, String key) {
		Object o = getConfigurationPropertyValue(type, key);
		// Only String values are parsed, so a value stored as any other type gives false;
		// parseBoolean ignores case, so "TRUE" gives true and any other text gives false.
		return (o instanceof String) ? Boolean.parseBoolean((String) o) : false;
	}
	
	public static int getPropertyAsInteger(String type, String key) {
		Object o = getConfigurationPropertyValue(type, key);
		try{
		// Non-String values and unparsable text such as "12a" both give 0, so callers cannot tell
		// a stored 0 from a missing or bad value.
		return (o instanceof String) ? Integer.parseInt((String) o) : 0;
		}
		catch(NumberFormatException ex){
			return 0;
		}
	}

	/**
	 * creates folder path for storing temp files
	 * 
	 * @return String: Folder Path &lt;user.dir&gt;/temp/&lt;uuid&gt;/
	 */
	public static String createTempFolder() {
		// Only builds the path, which always ends with a separator; nothing is created on disk
		// here, and writeToFile creates missing directories when a file is written under it.
		String tempFolderPath = System.getProperty("user.dir") + File.separator
				+ "temp" + File.separator + getUniqueFolderName()
				+ File.separator;
		return tempFolderPath;
	}

	/**
	 * returns uuid for folder name
	 * 
	 * @return String: uuid
	 */
	private static String getUniqueFolderName() {
		return PGUuidStringGenerator.generate();
	}

	/**
	 * writes content to file
	 * 
	 * @param filePath
	 * @param fileContent
	 */
	public static void writeToFile(String filePath, String fileContent) {
		File file = new File(filePath);
		File parentFile = file.getParentFile();
		// Creates missing parent directories first so that opening the FileOutputStream does not
		// fail on a path under a fresh temp folder.
		parentFile.mkdirs();

		// Any existing file is overwritten and the text is written as UTF-8; the IOException is
		// rethrown unchecked so callers need no throws clause.
		try (BufferedWriter br = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(file), StandardCharsets.UTF_8))) {
			br.write(fileContent);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

	}

	/**
	 * returns the service name for MessageContext or null
	 * 
	 * @param synCtx
	 * @return service name
	 */
	@Deprecated
	public static String getServiceName(MessageContext synCtx) {
		String name = null;
		Service service;
		// Reads the opposite way from getService: Axis2 contexts use the Synapse "PGService"
		// property, while other contexts go through getProperty with the "service" key.
		if (synCtx instanceof Axis2MessageContext) {
			service = (Service) synCtx.getProperty("PGService");
		} else
			service = (Service) getProperty(synCtx, "service");

		if (service != null) {
			name = service.getApiId();
		}

		return name;
	}

	/**
	 * returns the property object for givrn key
	 * 
	 * @param message
	 * @param key
	 * @return Object
	 */
	@Deprecated
	public static Object getProperty(MessageContext message, String key) {
		// For Axis2 contexts the key is read from the underlying Axis2 message context, not the
		// Synapse property map, so a value must be stored through setProperty to be found here.
		if (message instanceof Axis2MessageContext) {
			org.apache.axis2.context.MessageContext axisCtx = ((Axis2MessageContext) message)
					.getAxis2MessageContext();
			return axisCtx.getProperty(key);
		}

		return message.getProperty(key);
	}
	
	/**
	 * Gets API Gateway extended configuration characterset encoding. If this property does not exist, default to UTF-8.
	 * 
	 * @return
	 */
	public static String getAPIGatewayCharsetEncoding() {

		/* Get encoding for API Gateway configuration */
		String defaultEncoding = "UTF-8";

		try{

			IConfigurationManager configManager = (IConfigurationManager) ConfigProvider.getInstance().getBeanProvider().getBean("configManager");

			// The "extended" store is fetched again on the next line; if it lacks defaultEncoding
			// the cast yields null, which the next check turns back into "UTF-8".
			if(configManager != null && configManager.getConfigurationDataStoreSafe("extended") != null){
				defaultEncoding = (String)configManager.getConfigurationDataStoreSafe("extended").getProperties().get("defaultEncoding");
			}
			
			// Any exception thrown before an assignment completes leaves defaultEncoding as
			// "UTF-8", so the method always returns some non-empty value.
			defaultEncoding = StringUtils.isEmpty(defaultEncoding) ? "UTF-8" : defaultEncoding ;

		}catch(Exception e){

		}

		return defaultEncoding;

	}

	/**
	 * throws downtimeexception
	 * 
	 * @param msgCtx
	 * @param logResource
	 */
	public static void throwDowntimeException(MessageContext msgCtx,
			ILoggingResources logResource) {
		
		// The trace is marked as a failure before anything else so the tracer records it even
		// though this method ends by throwing.
		GatewayTracer.instance.get().output("Result", () -> "FAILURE");
       
		// The cast requires a RestMessageContext; any other context type fails here with a
		// ClassCastException.
		RestMessageContext restMsgCtx = (RestMessageContext) msgCtx;
		// Status 502 and the localized message are set on the context before throwing so the
		// response built from the context carries them.
		restMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 502);
		String message = logResource.getLocalizedMessage("0104.0034");
		restMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, message);
		IExceptionProvider exceptionProvider = (IExceptionProvider) ConfigProvider
				.getInstance().getBeanProvider().getBean("exceptionProvider");
		Properties props = new Properties();

		// The service name with version goes into the properties handed to the exception provider
		// with the downtime message.
		props.put("vs_name",
				RuntimeHttpUtils.getServiceNameWithVersion(msgCtx));
		// The method never returns normally: the provider's exception is thrown, and a null result
		// would make the throw itself fail.
		throw exceptionProvider
				.getException(IExceptionProvider.ExceptionType.DOWNTIME_EXCEPTION,
						PGHttpEndpoint.class, "0104.0013",
						new Object[] { message }, props);

	}
	
	/**
	 * Assumes the context has a service, a known resource path and an HTTP_METHOD_OBJECT; the
	 * method name is lowercased with Locale.ROOT so "GET" always maps to the "get" key whatever
	 * the default locale.
	 */
	public static Operation getRESTOperation(RestMessageContext restMsgContext) {
		RestAPI restAPI = (RestAPI) restMsgContext.getService().getGatewayAPI()
				.getApiDefinition();

		Path path = restAPI.getPath(restMsgContext.getResourcePath());
		MethodType method = (MethodType) restMsgContext
				.getProperty("HTTP_METHOD_OBJECT");
		Operation operation = path.getOperation(method.toString().toLowerCase(
				Locale.ROOT));
		return operation;
	}

	public static String getLogString(MessageContext synMsgContext) {
		if (synMsgContext.isResponse()) {
			return "Response";
		} else {
			return "Request";
		}
	}
	
	/**
	 * Yields an empty list for non-REST contexts, a missing service, a non-REST API or a resource
	 * path the API does not define; participating API contexts take the API from the "gatewayAPI"
	 * property instead of the service.
	 */
	public static List<? extends Parameter> getParameters(
			MessageContext synMsgContext, String type) {
		if (synMsgContext instanceof RestMessageContext) {
			RestMessageContext restMsgContext = (RestMessageContext) synMsgContext;
			GatewayAPI api = null;
			if(restMsgContext.isParticipatingAPIContext()){
				api = (GatewayAPI) restMsgContext.getProperty("gatewayAPI");
			} else {
    			Service service = restMsgContext.getService();
    			if(service == null) {
    				return Collections.emptyList();
    			}
    			api = service.getGatewayAPI();
			}
			if (!api.isRestAPI()) {
				return Collections.emptyList();
			}
			RestAPI restAPI = (RestAPI) api.getApiDefinition();
			Path path = restAPI.getPath(restMsgContext.getResourcePath());
			if(path == null){
				return Collections.emptyList();
			}
			/*
			 * If path parameters are set at path level, only those are returned;
			 * otherwise path and operation level parameters are combined.
			 */
			if("path".equals(type)){
				// When the path itself declares path parameters, its own list is returned at once
				// and operation-level path parameters are not added.
				List<Parameter> pathParams = path.getParameters(type);
				if(!pathParams.isEmpty()){
					return pathParams;
				}
			}
			// Path-level parameters come first in the combined list, then those of the matched
			// operation.
			List<Parameter> params = new ArrayList<Parameter>();
			params.addAll(path.getParameters(type));
			// The method from before transformation is preferred, falling back to
			// HTTP_METHOD_OBJECT; when neither is set, only path-level parameters are returned.
			MethodType method = (MethodType) restMsgContext
					.getProperty("HTTP_METHOD_BEFORE_TRANSFORMATION");
			if(method == null)
				method = (MethodType) restMsgContext
				.getProperty("HTTP_METHOD_OBJECT");
			if(method != null) {
				Operation operation = path.getOperation(method.toString().toLowerCase(
						Locale.ROOT));
				if(operation != null){
					params.addAll(operation.getParameters(type));
				}
			}
			
			return params;
		}

		return Collections.emptyList();
	}

	/**
	 * Returns null for contexts that are not RestMessageContext; for REST contexts the service and
	 * its API definition must be present.
	 */
	public static Components getComponents(MessageContext synMsgContext) {
		if (synMsgContext instanceof RestMessageContext) {
			RestMessageContext restMsgContext = (RestMessageContext) synMsgContext;
			RestAPI restAPI = (RestAPI) restMsgContext.getService()
					.getGatewayAPI().getApiDefinition();
			return restAPI.getComponents();

		}

		return null;
	}
	
	/**
	 * One type is applied to every value; with several types, types and values are paired by
	 * position and pairing stops at the shorter list. For example, types ["integer","boolean"] and
	 * values ["5","true","x"] give [5,true]; an empty type list gives an empty array.
	 */
	public static ArrayNode getArrayNode(final List<String> types, final List<String> values) {
		final ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();
		if(values.isEmpty()) {
			return arrayNode;
		}
		if(types.size() == 1) {
			final String type = types.get(0);
			for(final String value : values) {
				arrayNode.add(getValueNode(type, value));
			}
		} else if(types.size() > 1){
			final Iterator<String> typeItr = types.iterator();
			final Iterator<String> valueItr = values.iterator();
			while(typeItr.hasNext() && valueItr.hasNext()) {
				final String type = typeItr.next();
				final String value = valueItr.next();
				arrayNode.add(getValueNode(type, value));
			}
		}
		return arrayNode;
	}
	
	/**
	 * A null value gives a JSON null; a null type makes the switch throw a NullPointerException,
	 * which is caught and yields a text node, as does numeric text that does not parse.
	 */
	public static JsonNode getValueNode(final String type, final String value) {
		if(value == null) {
			return JsonNodeFactory.instance.nullNode();
		}
		try {
			switch(type) {
				case "integer" : case "number" : 
					return getNumberNode(value);
				case "boolean":
					// Only the exact lowercase "true" or "false" become booleans, so "TRUE" stays
					// a text node.
					if(Boolean.TRUE.toString().equals(value) || Boolean.FALSE.toString().equals(value)) {
						return JsonNodeFactory.instance.booleanNode(Boolean.parseBoolean(value));
					}
					return JsonNodeFactory.instance.textNode(value);
				default :
					return JsonNodeFactory.instance.textNode(value);
			}
		} catch(NullPointerException | NumberFormatException e) {
			//Ignore
		}
		return JsonNodeFactory.instance.textNode(value);
	}
	
	/**
	 * Tries the narrowest type first: "5" gives an int, "3000000000" a long, "1.5" a float. A value
	 * that a float does not hold exactly, such as "0.1" or "3.14159265358979", gives a double.
	 */
	private static JsonNode getNumberNode(String value) {
		try {
			return JsonNodeFactory.instance.numberNode(Integer.parseInt(value));
		} catch(NumberFormatException e) {
			//Ignore
		}
		try {
			return JsonNodeFactory.instance.numberNode(Long.parseLong(value));
		} catch(NumberFormatException e) {
			//Ignore
		}
		try {
			float floatValue = Float.parseFloat(value);
			if(floatValue == Double.parseDouble(value)) {
				return JsonNodeFactory.instance.numberNode(floatValue);
			}
		} catch(NumberFormatException e) {
			//Ignore
		}
		
		// Float and Double accept the same syntax, so non-numeric text fails here too; its
		// NumberFormatException is caught by getValueNode, which returns a text node.
		return JsonNodeFactory.instance.numberNode(Double.parseDouble(value));
	}
	
    /**
     * Keeps only ERROR and FATAL messages, each as "pointer-message" followed by its nested error
     * reports, joined by commas inside brackets. An empty report gives "(no message)", while a
     * report holding only warnings gives "[]".
     */
    public static String getConsolidatedMessage(final ProcessingReport report, final ILogger logger) {
    	final StringBuilder out = new StringBuilder();
    	try {
			final Iterator<ProcessingMessage> i = report.iterator();
			if(i.hasNext())
				out.append('[');
			while(i.hasNext()) {
				final ProcessingMessage msg = i.next();
				if(msg.getLogLevel() != LogLevel.ERROR && msg.getLogLevel() != LogLevel.FATAL) {
					continue;
				}
				final JsonNode msgNode = msg.asJson();
				// A length above 1 means something already follows the opening bracket, so a
				// separating comma is needed.
				if(out.length() > 1)
					out.append(',');
				appendMessage(msgNode, out); //Append level 1 message
				//include level 2 error messages from $.reports.elements('array)):elements(object))['errors', 'warnings']:elements(object)
				final JsonNode reportsNode = msgNode.path(FGE_REPORTS_NODE);
				appendLevel2Reports(reportsNode, out);
			}
			if(out.length() > 0)
				out.append(']');
			else
				out.append("(no message)");
    	} catch(final RuntimeException e) {
    		// A runtime failure is logged and the text built so far is returned, which may lack
    		// the closing bracket.
    		logger.errorStackTrace("Error on processing ProcessingReport.", e);
    	}
    	// escapeJava in appendMessage turns each double quote into backslash-quote; removing those
    	// pairs drops the quotes from the result entirely.
    	return StringUtils.remove(out.toString(), "\\\"");	//Remove all back slash with double quotes in message.
}

	/**
	 * For pointer "/age" and message "invalid type", appends "/age-invalid type"; a blank or
	 * missing pointer leaves only the escaped message.
	 */
	private static void appendMessage(final JsonNode msgNode, final StringBuilder out) {
		final String message = msgNode.path(FGE_MESSAGE_NODE).textValue();
		final String instance = msgNode.path(FGE_INSTANCE_NODE).path(FGE_POINTER_NODE).textValue();
		if(StringUtils.isNotBlank(instance))
			out.append(instance)
			.append('-');
		out.append(StringEscapeUtils.escapeJava(message));
	}

	private static void appendLevel2Reports(final JsonNode reportsNode, final StringBuilder out) {
		// A comma before each nested message separates it from the text before it.
		if(reportsNode.isMissingNode()) {
			return;
		}
		// Each field of the reports object is expected to hold an array of message objects; the
		// cast fails on any other node type, which the caller's catch logs.
		final Iterator<Map.Entry<String, JsonNode>> reports = reportsNode.fields();
		while(reports.hasNext()) {
			//Level 3 array
			final ArrayNode reportNode = (ArrayNode) reports.next().getValue();
			final Iterator<JsonNode> children = reportNode.elements();
			while(children.hasNext()) {
				//Level 4 message node
				final JsonNode jsonNode = children.next();
				final String level = jsonNode.path(FGE_LEVEL_NODE).textValue();
				// Only nested messages whose level text is "error" or "fatal" are kept; others, or
				// ones without a level, are skipped.
				if(level != null && (level.equals(LEVEL_ERROR) || level.equals(LEVEL_FATAL))) {
					out.append(',');
					appendMessage(jsonNode, out);
				}
			}
		}
	}
	
	/**
	 * Segments are matched by index, so the value must have at least as many segments as the
	 * template. "/orders/{id}" with "/orders/42" gives {"{id}":"42"}, keeping the braces in the
	 * key.
	 */
	public static Map<String, String> getPathParamValueMap(String pathTemplate, String pathValue){
		String [] pathTemplates = pathTemplate.split("/");
		String [] pathValues = pathValue.split("/");
		Map<String, String> resultMap = new HashMap<String, String>();
			for(int i = 0; i < pathTemplates.length; i++){
				if(pathTemplates[i].startsWith("{") && pathTemplates[i].endsWith("}")){
					resultMap.put(pathTemplates[i], pathValues[i]);
				}
			}
		return resultMap;
	}
	/**
	 * The whole argument is split on "&" with no URL decoding. "a=1&a=2&b" gives a:[1,2] and
	 * b:[""]; "x=" also gives an empty value because split drops trailing empty parts, and a pair
	 * with two "=" such as "c=1=2" is dropped.
	 */
	public static Map<String, List<String>> getAllURLEncodedParameters(String url) {
		Map<String, List<String>> returnMap = new HashMap<String, List<String>>();
		String [] queryParams = url.split("&");
		if(queryParams != null && queryParams.length > 0) {
			for(String queryParam:queryParams) {
				String[] nameValuePair = queryParam.split("=");
				if(nameValuePair != null){
					int noOfElements = nameValuePair.length;
					if(noOfElements == 2) {
						addToList(nameValuePair[0],nameValuePair[1],returnMap);
					} else if(noOfElements==1) {	//Sometimes, value of query parameter might be empty.
						addToList(nameValuePair[0], "", returnMap);
					}
				}
			}	
		}
		return returnMap;
	}
	
	// Splits a query string into its keys and values, keeping the order of the keys.
	public static Map<String, List<String>> splitQueryString(String queryString) {
        Map<String, List<String>> queryPairs = new LinkedHashMap<String, List<String>>();
        String[] pairs = queryString.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            // Only the first "=" splits the pair, so "c=1=2" gives key c with value "1=2"; a pair
            // starting with "=" keeps the whole text as its key with an empty value.
            String key = idx > 0 ? pair.substring(0, idx) : pair;
            String value = idx > 0 && pair.length() > idx + 1 ? pair.substring(idx + 1) : "";
            // The list is created on the first occurrence of a key, and repeated keys append to it
            // in order.
            queryPairs.computeIfAbsent(key, k -> new LinkedList<>());
            queryPairs.get(key).add(value);
        }
        return queryPairs;
    }
	/**
	 * Values for a repeated key accumulate in arrival order in one ArrayList, created the first
	 * time the key is seen.
	 */
	private static void addToList(final String key,final String value,final Map<String,List<String>> map) {
		List<String> values = map.get(key);
		if(values != null){
			values.add(value);
		}else{
			values = new ArrayList<String>();
			values.add(value);
			map.put(key, values);
		}
	}
	
	public static void setProperty(MessageContext message, String key,
			Object value) {
		// Mirrors getProperty: Axis2 contexts store the key on the underlying Axis2 context, so
		// reads must use getProperty to find it.
		if (message instanceof Axis2MessageContext) {
			org.apache.axis2.context.MessageContext axisCtx = ((Axis2MessageContext) message)
					.getAxis2MessageContext();
			axisCtx.setProperty(key, value);
		} else
			message.setProperty(key, value);
	}

	/**
	 * Checks if API is a Mock API or a real API.
	 * @param service(Service): target service
	 * @return boolean - Service is mockAPI or not
	 */
	public static boolean isMockAPI(Service service){
		// A null service or an API without a mock service counts as a real API.
		if(service!= null && service.getGatewayAPI().getMockService() != null)
			return service.getGatewayAPI().getMockService().getEnableMock();
		return false;
	}
	
	public static boolean isRemoveSSNID(){
		boolean removeSSNID = true;
		
		// The default is true; only a non-empty setting changes it, and any text other than "true"
		// in any case gives false.
		String removeSSNIDStr = ExtendedSettingsUtils.getExtendedConfigurationStringValue("pg.removeSSNID");
	
        if (!removeSSNIDStr.isEmpty())
        	removeSSNID = Boolean.parseBoolean(removeSSNIDStr);
        
        return removeSSNID;
	}
	
	public static PolicyAction getPolicyAction(String policyActionId) {
		IPolicyManager policyManager = (IPolicyManager) ConfigProvider
				.getInstance().getBeanProvider().getBean("policyManager");
		// Looks up the policyManager bean on each call instead of holding a reference.
		return policyManager.getPolicyAction(policyActionId);
	}

	public static List<PolicyAction> getCustomDestinations() {
		IPolicyManager policyManager = (IPolicyManager) ConfigProvider
				.getInstance().getBeanProvider().getBean("policyManager");
		return policyManager.getCustomDestinations();
	}

	public static String getCurrentUser() {
		// Any failure, such as a missing ISUserManager bean, gives an empty string rather than an
		// exception.
		try {
			ISUserManager userManager = (ISUserManager) ConfigProvider
					.getInstance().getBeanProvider().getBean("ISUserManager");

			return userManager.getCurrentInvokingUser();
		} catch (Exception e) {
			return "";
		}
	}

	
  public static void setCurrentUser(String userName) {
		// Failures are swallowed, so the caller gets no sign that the user was not set.
		try {
			ISUserManager userManager = (ISUserManager) ConfigProvider
					.getInstance().getBeanProvider().getBean("ISUserManager");

			userManager.setCurrentInvokingUser(userName);
		} catch (Exception e) {
		}
	}

	/**
	 * Matches the first value of each destination's "customDestinationName" parameter, ignoring
	 * case, so "Audit" finds a destination named "audit"; the first match wins and null means no
	 * match.
	 */
	public static String getCustomDestinationIDFromName(String customDestinationName) {
		List<PolicyAction> customDestinations = getCustomDestinations();
		for (PolicyAction customDestination : customDestinations) {
			Optional<PolicyActionParameter> policyActionParameter = customDestination
					.getParameters()
					.stream()
					.filter(pap -> pap.getTemplateKey().equalsIgnoreCase(
							"customDestinationName"))
					.filter(pap -> pap.getValues().get(0)
							.equalsIgnoreCase(customDestinationName))
					.findFirst();
			if (policyActionParameter.isPresent())
				return customDestination.getId();
		}
		return null;
	}
	
	 /**
     * Checks if API is a Mock API or a real API.
     * @param message(MessageContext): message context of the target API
     * @return boolean - Service is mockAPI or not
     */
	public static boolean isMockAPI(MessageContext message){
		// Participating API contexts read the API from the "gatewayAPI" property; all other
		// contexts resolve the service through getService and the Service overload.
		if(message instanceof RestMessageContext){
			boolean isParticipatingAPIContext = ((RestMessageContext)message).isParticipatingAPIContext();
			if(isParticipatingAPIContext){
				GatewayAPI gatewayAPI =  (GatewayAPI)message.getProperty("gatewayAPI");
				if(gatewayAPI!= null && gatewayAPI.getMockService() != null)
					return gatewayAPI.getMockService().getEnableMock();
				return false;
			}
			else{
				return isMockAPI(getService(message));
			}
		}
		return isMockAPI(getService(message));
	}
	
}
