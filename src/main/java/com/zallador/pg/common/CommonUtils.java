package com.zallador.pg.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.zallador.apigateway.api.model.APIResponse;
import com.zallador.apigateway.api.model.Endpoint;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.rest.Model;
import com.zallador.apigateway.api.model.rest.Property;
import com.zallador.apigateway.api.model.rest.StringSchemaModel;
import com.zallador.apigateway.api.model.rest.StringSchemaProperty;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.EncodingUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.NodeList;

public class CommonUtils extends BaseCommonUtils{
	private static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss z";
	
	private static String CALLBACK_REQUEST_URL = "callback.requestUrl";
		
	    public static Model convertStringToModel(String value, PGLogger logger) {
	        return convertStringToModel(mapper, value, logger, true);
	    }	
	
	/**
     * Cast to StringSchemaProperty. Values other than StringSchemaProperty will be converted 
     * to StringSchemaProperty using generic string format of the Property.
     * @param property ExternalObject to be converted to StringSchemaProperty .
     * @return Returns the StringSchemaProperty if the property object is null then returns null;
     */			
	public static StringSchemaProperty convertPropertyToStringSchemaProperty(Property property) {
		if(property == null) 
			return null;
		if(property instanceof StringSchemaProperty) 
			return (StringSchemaProperty)property;
		StringSchemaProperty stringSchemaProperty = null;
		try {
			// Other Property types are converted through their JSON serialization. A serialization
			// failure returns null, the same as null input.
			stringSchemaProperty = new StringSchemaProperty(mapper.writeValueAsString(property));
		} catch (JsonProcessingException e) {		
			return null;
		}
		return stringSchemaProperty;			
	}
	
	/**
     * Cast to StringSchemaModel. Models other than StringSchemaModel will be converted 
     * to StringSchemaModel using generic string format of the Model.
     * @param model ExternalObject to be converted to StringSchemaModel .
     * @return Returns the StringSchemaModel if the model object is null then returns null;
     */	
	public static StringSchemaModel convertModelToStringSchemaModel(Model model) {
		if(model == null) 
			return null;
		if(model instanceof StringSchemaModel) 
			return (StringSchemaModel)model;
		StringSchemaModel stringSchemaModel = null;
		try {
			// Other Model types are converted through their JSON serialization. A serialization
			// failure returns null, the same as null input.
			stringSchemaModel = new StringSchemaModel(mapper.writeValueAsString(model));
		} catch (JsonProcessingException e) {		
			return null;
		}
		return stringSchemaModel;			
	}
	
	public static ServiceType getAPIType(String type){
		// Matching ignores case. Null or unrecognized types fall back to REST.
		if("wsdl".equalsIgnoreCase(type) ||
				"soap".equalsIgnoreCase(type)){
			return ServiceType.SOAP;
		}else if("swagger".equalsIgnoreCase(type) ||
				"raml".equalsIgnoreCase(type) ||
				"apigateway".equalsIgnoreCase(type) ||
				"rest".equalsIgnoreCase(type)){
			return ServiceType.REST;
		}else{
			if("websocket".equalsIgnoreCase(type)){
				return ServiceType.WEBSOCKET;
			}else if("odata".equalsIgnoreCase(type)) {
				return ServiceType.ODATA;
			}else if("graphql".equalsIgnoreCase(type)) {
				return ServiceType.GRAPHQL;
			}
			return ServiceType.REST;
		}
	}
	
	/**
	 * Writes the given files below the base directory, constructing their sub-directories
	 * 
	 * @param baseUri
	 *            the complete path of the base directory to place the files
	 * @param files
	 * 			  a map of file name and content of file which should be copied
	 * @param rootFileFolder
	 * 			  a prefix stripped from each file name to get its relative path
	 */
	public static void createReferencedFolders(String baseUri, Map<String,String> files, String rootFileFolder, ILogger logger) {
		if(files==null){
			return;
		}
		// Every target path is resolved and normalized against this directory. An entry whose path
		// leaves it, for example through "..", is skipped without any message.
		Path baseDir = Paths.get(baseUri + File.separator).toAbsolutePath().normalize();
		for(Map.Entry<String, String> entry : files.entrySet()) {
			String fileName = entry.getKey();
			String fileContent = entry.getValue();
			if(rootFileFolder!=null){
				// Only the prefix length is used, so each key must begin with rootFileFolder. A
				// key shorter than the prefix throws StringIndexOutOfBoundsException.
				fileName = fileName.substring(rootFileFolder.length());
			}
			if(fileName.contains("?")){
				// The query mark is stored as part of the file name, so "a.json?x=1" is written as
				// "a.json%3Fx=1".
				fileName = fileName.replaceAll("\\?", "%3F");
			}
			String filePath = baseUri + File.separator +fileName;
			filePath = Paths.get(filePath).normalize().toString();
			if(!Paths.get(filePath).toAbsolutePath().normalize().startsWith(baseDir)){
				continue;
			}
			FileUtil.writeToFile(filePath, fileContent, logger);
		}
	}
	
	/**
	 * Gets the last part of the string.
	 * 
	 * @param delimiter 
	 * 				the delimiter to split the path like /
	 * @param source
	 * 			the source string
	 * @return
	 * 		the last part of the string
	 */
	public static String getLastPart(String delimiter, String source){
		// The delimiter is a regex, so characters such as "." or "|" must be escaped. Trailing
		// empty parts are dropped, so "a/b/" yields "b". A source without the delimiter is
		// returned whole.
		String[] parts = source.split(delimiter);
		if(parts.length == 1){
			return source;
		}
		return parts[parts.length-1];
	}
	public static String getLocalHostName()
	{
		String hostAddress = null;
		try {
			// Returns null when the local host cannot be resolved.
			hostAddress = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	    return hostAddress;
	}
	/** 
	 * Concatenates the given set of strings
	 * @param data The string input
	 * @return Concatenated string.
	 */
	public static String strConcat(String...data){
		StringBuilder returnStr = new StringBuilder();
		for(String eachStr : data){
			// Null elements are appended as the text "null".
			returnStr.append(eachStr);
		}
		return returnStr.toString();
	}
	
	/** 
	 * Method to Encode a URI.
	 * @param input The base URI
	 * @return The encoded URI
	 */
	public static String encodeUrl(String input){
		return EncodingUtils.encodeUrl(input);
	}

	public static String[] getEndPoints(ServiceType type, String transport, LogUtils log) throws Exception {
		String propertyUrls = transport + "Urls";
		String[] endpoints = getLoadBalancer(propertyUrls);
		// A configured load balancer takes precedence. Gateway ports from the asset manager are
		// used only when none is configured.
		if(endpoints == null || endpoints.length == 0){
			IAssetManager mgr = (IAssetManager)BeanConfigUtil.getInstance().getBean("isAssetManager");
			endpoints = CollectionUtils.getAsStringArray(mgr.getGatewayEndpointPorts(transport));
		}
		// An exception is raised only when a logger is given. Without one, a null result is
		// returned to the caller.
		if(endpoints == null && log != null){
			log.logAndThrowException("0001.0061", new Object[]{transport.toUpperCase()}, "info", "badRequest");
		}
		if(endpoints!=null){
			for (int i = 0; i < endpoints.length; i++) {
				// Each entry is rewritten in place to the service-type specific URL.
				endpoints[i] = type.getURL(endpoints[i]);
			}
		}
		return endpoints;
	}

	/**
	 * Gets the load balancer endpoint URLs configured for the given property.
	 * @param propertyUrls
	 * @return array containing the endpoint values
	 */
	public static String[] getLoadBalancer(String propertyUrls) {
		return RuntimeHttpUtils.getLoadBalancer(propertyUrls);
	}
	
	public static String getFormattedDate() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
		// The output is fixed to GMT so that it does not depend on the server zone. A new
		// formatter is created on each call because SimpleDateFormat is not thread-safe.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(date);
	}

	public static String getDateFormat() {
		return DATEFORMAT;
	}

	public static File getAbsolutePath(String location) throws Exception{
		String resolvedPath = BeanConfigUtil.getInstance().getResourceByPath(location);
	    return new File(resolvedPath);
	}
	
	public static OMElement createOMElement(String xml) throws XMLStreamException{
        ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        XMLStreamReader reader = StAXUtils.createXMLStreamReader(bais);
        StAXOMBuilder builder = new StAXOMBuilder(reader);
        return builder.getDocumentElement();
	}
	/**
	 * Clones a list of end points
	 * @param collection List of endpoints
	 * @return The cloned list
	 * @throws CloneNotSupportedException
	 */
	public static List cloneList(List collection) throws CloneNotSupportedException{
		List retList = new ArrayList();
		// Every element must be an Endpoint, otherwise a ClassCastException is thrown.
		Iterator<Endpoint> iterator = collection.iterator();
		while(iterator.hasNext()){
			retList.add(iterator.next().clone());
		}
		return retList;
	}

	public static String parseRequestURL(String path, String serviceName, boolean isOldREST){
		serviceName = "/"+ serviceName;
		// Only the first occurrence is used, and it may also match a longer name that starts with
		// serviceName.
		int index = path.indexOf(serviceName);

		String httpLocation = null;

		if(-1 != index){
			int serviceStart = index + serviceName.length();
			// At least two characters must follow "/" + serviceName, otherwise "/" is returned.
			// For path "/rest/svc/v1/items?x=1" and service "svc", serviceStart is 9 and
			// httpLocation is "/v1/items?x=1". That becomes "v1/items", or "/v1/items" for old
			// REST.
			if(path.length() > serviceStart+1){
				httpLocation = path.substring(serviceStart);
			}
		}
		if(httpLocation != null){

			index = httpLocation.indexOf('/');

			if(-1 != index){
				if(!isOldREST){
					httpLocation = httpLocation.substring(index+1);
				}else{
					httpLocation = httpLocation.substring(index);
				}
			}
			int queryIndex = httpLocation.indexOf('?');
			if(queryIndex != -1){
				httpLocation = httpLocation.substring(0, queryIndex);
			}
			
			return httpLocation;
		}
		return "/";
	}

	public static void setAPINotFoundResponse(String apiId, APIResponse response, LogUtils log){
		if(response == null){
			return;
		}
		Object[] args = new Object[]{apiId};
		String msg = log.getLOG_RES().getLocalizedMessage("0001.0007", args);
		log.getLogger().error("0001.0007", args);
		response.setResponseStatus(APIResponse.ResponseStatus.NOT_FOUND);
		response.setApiId(apiId);
		response.setErrorReason(msg);
	}
	
	public static void setAPIErrorResponse(String apiId, Object[] args, String inKey, APIResponse.ResponseStatus status, APIResponse response, LogUtils log){
		if(response == null){
			return;
		}
		String msg = log.getLOG_RES().getLocalizedMessage(inKey, args);
		log.getLogger().error(inKey, args);
		response.setResponseStatus(status);
		response.setApiId(apiId);
		response.setErrorReason(msg);
	}
	
	public static void setAPIResponse(String apiId, APIResponse response, GatewayAPI api) throws IOException{
		setAPIResponse(apiId, response, api, true);
	}
	
	public static void setAPIResponse(String apiId, APIResponse response, GatewayAPI api, boolean skipAttribute) throws IOException{
		if(response == null){
			return;
		}
		// A null api is stored as is, without skipAttribute.
		if(skipAttribute && api != null){
			response.setApi(api.skipAttribute());
		}else{
			response.setApi(api);
		}
		response.setApiId(apiId);
		response.setResponseStatus(APIResponse.ResponseStatus.SUCCESS);		
	}

	/**
	 * Replace the aliases with actual content
	 * @param requestBody the request body for maiking api call
	 * @param httpHeaders the map of headers
	 * @param defaultResponseBody the response from backend API
	 * @return final string after parsing the aliases
	 */
	public static String replaceCustomAliases(String requestBody, Map<String, String> httpHeaders,
			Map<String, String> queryParams, Map<String, String> pathParams, String defaultResponseBody, PGLogger logger) {
		
		// defaultResponseBody must not be null, because trim would throw.
		if(defaultResponseBody.trim().isEmpty()){
			return defaultResponseBody;
		}

		List<String> aliases = getCustomAliases(defaultResponseBody);

		if(aliases.isEmpty()){
			return defaultResponseBody;
		}
		final String HEADER_ALIAS = "request.header.";
		final String QUERY_ALIAS  = "request.query.";
		final String BODY_ALIAS = "request.body.";
		final String PATH_ALIAS = "request.path.";
		final int BODY_ALIAS_LENGTH = "request.body.".length();

		logger.debugString(()->"List of custom alias "+aliases.toString());
		Iterator<String> iterator = aliases.iterator();
		List<String> bodyAliases = new ArrayList<String>();
		while(iterator.hasNext()){
			String alias = iterator.next();
			int aliasLength = alias.length();
			if(alias.startsWith(HEADER_ALIAS)){
				defaultResponseBody = replaceAliasesInMap(httpHeaders, defaultResponseBody,
						HEADER_ALIAS, alias, aliasLength);	
			} else if(alias.startsWith(QUERY_ALIAS)){
				defaultResponseBody = replaceAliasesInMap(queryParams, defaultResponseBody,
						QUERY_ALIAS, alias, aliasLength);			
			} else if(alias.startsWith(PATH_ALIAS)){
			// removing the first character('{')  & last character ('}') from the keyset of pathParam
				Map<String, String> dupPathParams = trimCurlyBracketsInKeySet(pathParams);
				defaultResponseBody = replaceAliasesInMap(dupPathParams, defaultResponseBody, PATH_ALIAS, alias, aliasLength);			
			} else if(alias.startsWith(BODY_ALIAS)
							&& aliasLength > BODY_ALIAS_LENGTH ) {
				bodyAliases.add(alias);
			}
			iterator.remove();
		}

		// no body so don't parse for body alias
		if(StringUtils.isEmpty(requestBody)){
			return defaultResponseBody;
		}
		
		if(com.zallador.apigateway.api.util.CommonUtils.isJsonObject(requestBody)){
			defaultResponseBody = replaceAliasesinBodyJSON(requestBody, defaultResponseBody,
					BODY_ALIAS_LENGTH, bodyAliases);
		} else if(com.zallador.apigateway.api.util.CommonUtils.isXMLObject(requestBody)){
			defaultResponseBody = replaceAliasesinBodyXML(requestBody, defaultResponseBody,
					BODY_ALIAS_LENGTH, bodyAliases);
		}
		String debugResultingString = defaultResponseBody;
		logger.debugString(()->"Response body after replacing the custom alias : "+debugResultingString);
		return defaultResponseBody;
	}

	// creating a new pathParam map to remove curly brackets in key 
	private static Map<String, String> trimCurlyBracketsInKeySet(
			Map<String, String> pathParams) {
		Map<String, String> dupPathParams = new HashMap<String, String>();

		for(Map.Entry<String, String> pathParam : pathParams.entrySet()){
			String key = pathParam.getKey();
			int keyLength = key.length();
			if(keyLength < 3){
				continue;
			}
			dupPathParams.put(key.substring(1, keyLength-1), pathParam.getValue());
		}
		return dupPathParams;
		
	}

	private static String replaceAliasesinBodyJSON(String requestBody,
			String defaultResponseBody, int BODY_ALIAS_LENGTH,
			List<String> bodyAliases) {
		DocumentContext jsonContext = JsonPath.parse(requestBody);
		try {
			ObjectMapper mapper = new ObjectMapper();
			for(String alias: bodyAliases){
				Object matchedValue = jsonContext
						.read(alias.substring(BODY_ALIAS_LENGTH));
				Object originalMatchedValue = matchedValue;
				//if it is of type string then need to put ""
				if(matchedValue != null){
					if(matchedValue instanceof String){ 
						matchedValue = "\""+matchedValue+"\"";
					} else if(matchedValue instanceof Map){
						// A Map is turned into a JsonNode so that toString yields JSON text
						// instead of Map notation. Any other non-string value is inserted through
						// its own toString.
						matchedValue = mapper.convertValue(matchedValue, JsonNode.class);
						originalMatchedValue = matchedValue;
					}
					// The quoted placeholder "${alias}" (with its double quotes) is replaced
					// first, by the JSON form of the value: strings keep their quotes and maps
					// become JSON objects. Bare ${alias} text is replaced next, by the raw value.
					// With body {"n":"x"}, "\"${request.body.$.n}\"" becomes "\"x\"" and
					// "id-${request.body.$.n}" becomes "id-x".
					defaultResponseBody = defaultResponseBody
							.replaceAll(
									"\"\\$\\{"
											+ alias.replaceAll("([\\$\\[\\]\\*\\?\\(\\)])", "\\\\$1")
											+ "\\}\"", Matcher.quoteReplacement(matchedValue.toString())).replaceAll(
									"\\$\\{" + alias.replaceAll("([\\$\\[\\]\\*\\?\\(\\)])", "\\\\$1") + "\\}", Matcher.quoteReplacement(originalMatchedValue.toString()));
				}
										
			}
		} catch (PathNotFoundException e) {
			// value does not exist; the remaining aliases are left unchanged
		}
		return defaultResponseBody;
	}

	private static String replaceAliasesinBodyXML(String requestBody,
			String defaultResponseBody, int BODY_ALIAS_LENGTH, List<String> bodyAliases) {
		
		for(String alias: bodyAliases){
			NodeList nodeList = com.zallador.apigateway.api.util.CommonUtils.getXMLNode(requestBody, alias.substring(BODY_ALIAS_LENGTH));
			if(nodeList == null){
				continue;				
			}
			int nodeLength = nodeList.getLength();
			if(nodeLength > 0){
				// Only the text of the first matching node is used.
				defaultResponseBody = defaultResponseBody.replaceAll("\\$\\{" + Pattern.quote(alias) + "\\}", Matcher.quoteReplacement(nodeList.item(0).getTextContent()));
			}
		}
		return defaultResponseBody;
	}

	private static String replaceAliasesInMap(Map<String, String> map,
			String defaultResponseBody, String HEADER_ALIAS, String alias,
			int aliasLength) {
		
		final int HDR_ALIAS_LENGTH = HEADER_ALIAS.length();
		// An alias that is only the prefix, an empty map, or a missing key leaves the body
		// unchanged. Lookup uses the alias text after the prefix, taken exactly as written.
		if (map != null && !map.isEmpty() && aliasLength != HDR_ALIAS_LENGTH) {
			String stringTobeReplaced = map.get(alias.substring(HDR_ALIAS_LENGTH));
			if(stringTobeReplaced == null){
				return defaultResponseBody;
			}
				// quoteReplacement makes '$' and '\' in values literal. The alias itself is not
				// escaped.
				defaultResponseBody = defaultResponseBody.replaceAll("\\$\\{"
						+ alias + "\\}", Matcher.quoteReplacement(stringTobeReplaced));
		}
		return defaultResponseBody;
	}

	private static List<String> getCustomAliases(String responseBody) {
		final String prefix = "$";
		// This captures everything from "${" up to the next '}', and the substring then drops
		// "${". For example, "${request.header.Host}" yields "request.header.Host". An
		// unterminated "${abc" is captured to the end of the text.
		Pattern p = Pattern.compile("\\"+prefix+"\\{[^}]+");
		Matcher m = p.matcher(responseBody);
		List<String> aliases = new ArrayList<String>();
		while (m.find()) {
			aliases.add(m.group().substring(prefix.length()+1));
		}
		return aliases;

	}
	
	
	/**
	 * Returns the clientCallBackURL by decoding it. 
	 * @param context the REST message context whose resourcePath determines the exact portion for clientCallbackURL
	 * @return the decoded clientCallbackURL
	 */
	public static String getClientCallBackURL(RestMessageContext context) throws UnsupportedEncodingException {
		String requestURL = (String)context.getProperty(CALLBACK_REQUEST_URL);
		String[] paths = requestURL.split("/");
		String resourcePath = context.getResourcePath();
		String[] resourcePaths = resourcePath.split("/");
		// callback/version/*/{id}/{encoded clientCallBackURL}, where * represents
		// any number of parts which the probe should ignore.
		if(paths != null && paths.length > (4 +resourcePaths.length)){
			return URLDecoder.decode(paths[(4 +resourcePaths.length)], BaseUtils.getAPIGatewayCharsetEncoding());
		}
		return "";
	}
}
