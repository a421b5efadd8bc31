/*
 * Rewrites OpenAPI callback URLs that a REST request carries so that they point at a gateway
 * callback endpoint instead. For the matched path and operation it resolves each callback,
 * following $ref callbacks into the API components, and turns each runtime-expression key such as
 * {$request.body#/url} into a gateway variable expression. Values read from the payload are
 * replaced as text in the request content. Header and query values are changed through a Variables
 * object, which is written back once all callbacks are handled. Each resolved value is first
 * checked against the denied IP list, and the step runs only when the apiCallBackSettings
 * configuration enables callback processing.
 */
package com.zallador.pg.mediators;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.administration.APICallbackSettings;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.openapi.component.Callback;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.common.IAssetManager;
import com.zallador.pg.common.Variables;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.utils.MessageContextReader;
import com.zallador.pg.mediators.utils.MessageContextRestReader;
import com.zallador.pg.mediators.utils.MessageContextRestWriter;
import com.zallador.pg.mediators.utils.MessageContextWriter;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * Mediator to process $request.body expressions in API Callback and replaces
 * With gateway endpoint urls
 */
@SupportedServiceTypes({ServiceType.REST})
public class APICallbackURLReplacerMediator extends AbstractMediator {

    private final static GatewayLoggingResources LOG_RES =
            new GatewayLoggingResources(APICallbackURLReplacerMediator.class, ILoggerProvider.LoggingFacility.ROUTING);

    // Fetched from the bean registry on first use by getConfigurationManager and shared by all
    // instances.
    private static IConfigurationManager configurationManager = null;

    private static final PGLogger logger = LOG_RES.logger();

    // Namespace prefix map handed to each Variables instance; this class adds no entries to it.
    private HashMap<String, String> namespaceMap = new HashMap<String, String>();

    // Marks a payload expression; getCallbackVariables uses it to choose text replacement in the
    // content over variable rewriting.
    private static final String REQUEST_PAYLOAD = "request.payload.";

    // Selectors for getContentTypeBasedReplacement, compared without regard to case.
    private static final String XPATH = "xpath";
    private static final String REGEX = "regex";
    private static final String JSON = "json";


    // Returns true whenever it completes. Any failure, including the BadRequestException raised
    // for a denied callback IP, is logged and rethrown as SynapseException, and the finally block
    // still logs the finish message.
    public boolean mediate(MessageContext synCtx) {

        logger.debugString(()-> "CallbackURLReplacement started");


        // Only a RestMessageContext carries the REST API definition used below; other messages
        // pass through untouched.
        if (!(synCtx instanceof RestMessageContext)) {
            logger.debugString(()-> "CallbackURLReplacement finished");
            return true;
        }

        try {

            RestMessageContext restMessageContext = (RestMessageContext)synCtx;
            Service service = restMessageContext.getService();

            RestAPI restApi = (RestAPI) service.getGatewayAPI().getApiDefinition();

            Path path = restApi.getPath(restMessageContext.getResourcePath());
            String methodType =  restMessageContext.getMethodType();
            Operation operation = path.getOperation(methodType);
            Map<String, Callback> callbacks = operation.getCallbacks();

            // Operations without callbacks need no rewriting; the finally block still runs for
            // this return.
            if(callbacks == null){
                return true;
            }

            // Variables resolves ${...} expressions through the reader, and its changes reach the
            // message only through this writer at writeBack.
            MessageContextReader mcReader = new MessageContextRestReader("requestPayloadProcessing", synCtx);
            MessageContextRestWriter writer = new MessageContextRestWriter("requestPayloadProcessing", synCtx);
            Variables variables = new Variables(mcReader, namespaceMap, synCtx);


            // Settings come from the "configuration" property of the apiCallBackSettings
            // configuration. When that property is absent, a default APICallbackSettings is used;
            // otherwise Jackson converts the stored value into the settings bean.
            Configuration config = getConfigurationManager().getConfiguration("apiCallBackSettings");
            Object configVal = config.getProperties().get("configuration");
            APICallbackSettings apiCallbackSettings = null;
            if(configVal == null){
                apiCallbackSettings = new APICallbackSettings();
            }else{
                ObjectMapper objectMapper = new ObjectMapper();
                apiCallbackSettings = objectMapper.convertValue(configVal, APICallbackSettings.class);
            }

            if(apiCallbackSettings.isProcessCallbackRequests()){
                Set<String> keys = callbacks.keySet();
                // Each named callback is resolved through its $ref when one is present. Callbacks
                // that define no URL expressions are skipped.
                for (String key : keys) {
                    Callback callback = getCallbackRef(callbacks.get(key), restApi);
                    if(callback.getCallbacksMap().isEmpty()){
                        continue;
                    }
                    getCallbackVariables(variables, callback, service, restMessageContext, methodType, apiCallbackSettings);
                }
                // Written back once, after all callbacks, so every header or query change made
                // through variables reaches the message; payload changes were already applied to
                // the content directly.
                variables.writeBack((MessageContextWriter) writer);
            }else{
                return true;
            }

        } catch (Exception e) {
            Object[] msgParams = {e.getMessage()};
            LOG_RES.logger().error("0103.0071", msgParams, e);
            LocalizedMessage msg = LOG_RES.newMessage("0103.0071", msgParams);
            throw new SynapseException(msg.getMessage(), e);
        } finally {
            logger.debugString(()-> "CallbackURLReplacement finished");
        }

        return true;

    }

    /**
     *
     * @param callback
     *            callback or callback-ref
     * @param restAPI
     * @return callback ref_key if callback reference exists else callback
     */
    private Callback getCallbackRef(Callback callback, RestAPI restAPI) {
        // A non-empty $ref is followed only when the API components define a callbacks map;
        // otherwise the callback is returned as given.
        if (callback.get$ref() != null && callback.get$ref().length() > 0 && restAPI.getComponents().getCallbacks() != null) {
            callback = restAPI.getComponents().getCallbacks().get(getCallBackRefKey(callback.get$ref()));
        }
        return callback;
    }

    // Each key of the callback map is a runtime-expression URL. Example:
    // {$request.body#/url}/events becomes ${request.payload./url}/events and is then cut after the
    // first '}' to ${request.payload./url}, so any text after the expression is ignored.
    private void getCallbackVariables(Variables variables, Callback callback, Service service, RestMessageContext restMessageContext, String methodType, APICallbackSettings apiCallbackSettings) throws Exception {
        Set<String> callbackUrls = callback.getCallbacksMap().keySet();
        for (String pathURL : callbackUrls) {
            // Query expressions are flagged so that getCallbackURL encodes the whole gateway URL
            // again for use inside a query parameter.
            boolean isQueryParam = false;
            if(pathURL.contains("request.query.")){
                isQueryParam = true;
            }
            String gatewayFormatURL = getURLInGatewayFormat(pathURL);
            int index = gatewayFormatURL.indexOf('}');
            if(index > -1){
                gatewayFormatURL = gatewayFormatURL.substring(0, index + 1);
            }
            if(gatewayFormatURL.contains(REQUEST_PAYLOAD)){
                String value = getCallbackURLFromPayload(variables, gatewayFormatURL);
                // The IP check runs before the empty check, on whatever value was resolved.
                checkCallbackIP(restMessageContext, value);
                if(StringUtils.isNotEmpty(value)){
                    String replacedValue = getAsGatewayEndpoint(value, service, restMessageContext, false, methodType, apiCallbackSettings.isAllowCallBackRequestsHTTPsAccessOnly());
                    // Every occurrence of the original URL text in the body is replaced, not only
                    // the field the expression names.
                    String content = restMessageContext.getContent().getAsString();
                    content = content.replace(value, replacedValue);
                    restMessageContext.getContent().setContent(content.getBytes());
                }
            }else{
                // Header, query and other non-payload expressions are resolved and overwritten
                // through variables; the new value reaches the message only at writeBack in
                // mediate.
                String value = getValue(variables, gatewayFormatURL);
                checkCallbackIP(restMessageContext, value);
                if(StringUtils.isNotEmpty(value)){
                    value = getAsGatewayEndpoint(value, service, restMessageContext, isQueryParam, methodType, apiCallbackSettings.isAllowCallBackRequestsHTTPsAccessOnly());
                    variables.setValue(gatewayFormatURL, value);
                }
            }
        }
    }

    /**
     * Reads the callback url from the payload, trying a JSON path first and an XPath second.
     */
    public String getCallbackURLFromPayload(Variables variables, String gatewayFormatURL){
        // Example: ${request.payload./url} is first read as ${request.payload.jsonPath[$.url]}.
        // Only when that yields null or empty is ${request.payload.xpath[/url]} tried.
        String tempURL= getContentTypeBasedReplacement(gatewayFormatURL, JSON);
        String value = getValue(variables, tempURL);
        if(StringUtils.isEmpty(value)){
            tempURL = getContentTypeBasedReplacement(gatewayFormatURL, XPATH);
            value = getValue(variables, tempURL);
        }
        return value;
    }

    // Sets status 400 on the context before throwing, so the status is already in place when
    // mediate wraps the exception in a SynapseException.
    public void checkCallbackIP(RestMessageContext restMessageContext, String callbackURL) {
        if(BaseCommonUtils.isIPDenied(callbackURL)){
            restMessageContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 400);
            throw new BadRequestException("Bad Request Exception. Callback IP blocked for URL: " + callbackURL);
        }
    }

    /**
     * Returns the variable value, or null if it cannot be resolved.
     */
    protected String getValue(Variables variables, String key){
        // Any resolution failure becomes null, which the callers treat as nothing to replace.
        try{
            return variables.getValue(key);
        }catch (Exception e){
            return null;
        }
    }


    /**
     *
     * @param refKey
     * @return
     *         EX: "#/components/callbacks/xyz" then returns "xyz" OR
     *         "#/components/callbacks/xyz/" then returns "xyz"
     */
    private String getCallBackRefKey(String refKey) {
        // A ref whose last '/' sits at index 0 or 1, such as #/xyz, or a ref with no '/' at all,
        // is returned whole after trimming.
        refKey = refKey.trim();
        int index = refKey.lastIndexOf('/');
        if(refKey.endsWith("/")){
            refKey = refKey.substring(0, index);
            index = refKey.lastIndexOf('/');
        }
        if(index > 1) {
            refKey = refKey.substring(index + 1);
        }
        return refKey;
    }

    /**
     *
     * @param url
     *            get url in Gateway
     * @return EX: '{$request.body#/url}' into '${request.payload./url}'
     */
    private String getURLInGatewayFormat(String url) {
        // Example: {$request.header.X-Cb} becomes ${request.headers.X-Cb}. Both the # form and the
        // dotted body form map to request.payload., and only the literal pair {$ is swapped to ${.
        url = url.replaceAll("request\\.body#", REQUEST_PAYLOAD);
        url = url.replaceAll("request\\.body\\.", REQUEST_PAYLOAD);
        url = url.replaceAll("request\\.header\\.", "request.headers.");

        url = url.replaceAll("\\{\\$", "\\$\\{");

        return url;
    }

    /**
     *
     * @param url
     * @param type
     * @return
     * ex: request.payload./path/to/endpoint
     */
    private String getContentTypeBasedReplacement(String url, String type){
        // Only the text before the first '}' is rewritten; the rest, starting with '}', is
        // appended unchanged. Without a '}', the whole string is rewritten, and a type matching
        // none of the three selectors leaves the string as it is.
        int index = url.indexOf('}');
        String remaining = "";
        if(index > 0){
            remaining = url.substring(index);
            url = url.substring(0, index);
        }
        if(JSON.equalsIgnoreCase(type)){
            url = getJSONBasedURL(url);
        }else if(XPATH.equalsIgnoreCase(type)) {
            url = getXpathBasedURL(url);
        }else if(REGEX.equalsIgnoreCase(type)){
            url = getRegexBasedURL(url);
        }
        url = url + remaining;
        return url;
    }

    /**
     *
     * @param url
     * @return
     *         ex: "request.payload./path/to/endpoint" returns "request.payload.jsonPath[$.path.to.endpoint]"
     */
    private String getJSONBasedURL(String url){

        // Example: ${request.payload./a/b becomes ${request.payload.a.b, which splits into
        // ${request, payload, a and b and is rebuilt as ${request.payload.jsonPath[$.a.b]. A third
        // part that already contains jsonPath is left alone.
        url = url.replace("payload./", "payload.");
        url = url.replace("/", ".");
        String[] splits = url.split("\\.");
        if(splits.length > 2 && !splits[2].contains("jsonPath")){
            splits[2] = "jsonPath[$." + splits[2];
            if(splits.length > 3){
                for(int i=3; i<splits.length; i++){
                    splits[2] = splits[2] + "." + splits[i];
                }
            }
            url = splits[0] + "." + splits[1] + "." + splits[2].trim() + "]";
        }
        return url;
    }

    /**
     * @param url
     * @return
     * ex: request.payload.xpath[//endpoint] if url is 'request.payload.endpoint'
     *       request.payload.xpath[/path/to/endpoint] if url is 'request.payload./path/to/endpoint'
     */
    private String getXpathBasedURL(String url){

        // Example: ${request.payload./a/b gives ${request.payload.xpath[/a/b], and
        // ${request.payload.url gives ${request.payload.xpath[//url]. Only the first three
        // dot-separated parts are rebuilt, so text after a further dot is not carried over.
        String[] splits = url.split("\\.");
        if(splits.length > 2 && !splits[2].contains("xpath")){
            if(splits[2].indexOf('/') > -1){
                splits[2] = "xpath[" + splits[2].trim() + "]";
            }else{
                splits[2] = "xpath[//" + splits[2].trim() + "]";
            }
            url = splits[0] + "." + splits[1] + "." + splits[2];
        }
        return url;
    }

    /**
     *
     * @param url
     * @return
     * ex: request.payload.regex[expression]
     */
    private String getRegexBasedURL(String url){

        // Wraps the third dot-separated part as regex[...] and keeps only the first three parts,
        // unless that part already contains regex.
        String[] splits = url.split("\\.");
        if(splits.length > 2 && !splits[2].contains("regex")){
            splits[2] = "regex[" + splits[2].trim() + "]";
            url = splits[0] + "." + splits[1] + "." + splits[2];
        }
        return url;
    }

    /**
     * Returns the url as a gateway callback endpoint, or the url unchanged
     * when no gateway endpoint is available.
     */
    private String getAsGatewayEndpoint(String url, Service service, RestMessageContext restMessageContext, boolean isQueryParam, String methodType, boolean isHTTPSAccessOnly) throws Exception{

        StringBuilder gatewayURL = new StringBuilder("");

        // The protocol is https when the settings allow HTTPS callbacks only, and http otherwise.
        // Only the first endpoint returned is used.
        String[] endpoints = getGatewayEndpoints(isHTTPSAccessOnly ? "https":"http");

        if(endpoints != null && endpoints.length > 0){
            gatewayURL.append(endpoints[0]);
            gatewayURL = getCallbackURL(gatewayURL, service, restMessageContext, methodType, isQueryParam, url);
        }else{
            gatewayURL.append(url);
        }

        return gatewayURL.toString();
    }

    private String[] getGatewayEndpoints(String protocol) throws Exception {

        // Looks up load-balancer URLs under httpUrls or httpsUrls, and when that yields none falls
        // back to what the isAssetManager bean reports for the protocol.
        String propertyUrls = protocol + "Urls";

        String[] endpoints = RuntimeHttpUtils.getLoadBalancer(propertyUrls);

        if(endpoints == null || endpoints.length <= 0){
            IAssetManager mgr = (IAssetManager) ConfigProvider.getInstance().getBeanProvider().getBean("isAssetManager");
            endpoints = CollectionUtils.getAsStringArray(mgr.getGatewayEndpointPorts(protocol));
        }
        return endpoints;
    }

    /**
     *
     * @param gatewayURL
     * @param service
     * @param restMessageContext
     * @param methodType
     * @param isQueryParam
     * @param url
     * @return
     * service endpoint of gatewayURL/callback, followed by /resourcePath/appId/Encoded-URL/methodType__MethodType__
     * (the whole url encoded for query parameters)
     * @throws UnsupportedEncodingException
     */
    private StringBuilder getCallbackURL(StringBuilder gatewayURL, Service service, RestMessageContext restMessageContext, String methodType, boolean isQueryParam, String url) throws UnsupportedEncodingException {

        // Adds exactly one '/' between the base endpoint and the callback segment.
        if(gatewayURL.toString().trim().endsWith("/")){
            gatewayURL.append("callback");
        }else{
            gatewayURL.append("/callback");
        }

        // From here on the builder holds what service.determineEndpoint returns for the base
        // callback URL.
        gatewayURL = new StringBuilder(service.determineEndpoint(gatewayURL.toString()));


        String resourcePath = restMessageContext.getResourcePath();

        // A resource path of one character or less, such as /, adds nothing; any longer path is
        // added with exactly one leading '/'.
        if(resourcePath.trim().startsWith("/") && resourcePath.length() > 1){
            gatewayURL.append(resourcePath);
        }else if(resourcePath.length() > 1){
            gatewayURL.append("/").append(resourcePath);
        }

        // Without an identified application, the id sys:defaultApplication is used. The id is
        // URL-encoded only when the builder already ends in '/'; otherwise a '/' is added and the
        // id is appended as it is.
        Application app = (Application)restMessageContext.getProperty("gateway.identifiedApplication");
        String appId = "sys:defaultApplication";
        if(app != null){
            appId = app.getApplicationID();
        }

        if(gatewayURL.toString().trim().endsWith("/")){
            gatewayURL.append(URLEncoder.encode(appId, BaseUtils.getAPIGatewayCharsetEncoding()));
        }else{
            gatewayURL.append("/").append(appId);
        }

        // Example: with resource path /orders, no identified application and method POST, the
        // result ends in /callback/orders/sys:defaultApplication/<encoded callback
        // URL>/POST__MethodType__.
        gatewayURL.append("/");
        gatewayURL.append(URLEncoder.encode(url, BaseUtils.getAPIGatewayCharsetEncoding()));
        gatewayURL.append("/");

        gatewayURL.append(methodType).append("__MethodType__");

        // For query-parameter callbacks the whole URL is encoded once more, so the callback URL
        // inside it ends up encoded twice.
        if(isQueryParam){
            gatewayURL = new StringBuilder(URLEncoder.encode(gatewayURL.toString(), BaseUtils.getAPIGatewayCharsetEncoding()));
        }

        return gatewayURL;
    }

    private static IConfigurationManager getConfigurationManager() {
        // Looked up on the first call and cached in the static field for later calls.
        if(configurationManager == null){
            configurationManager = (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
        }
        return configurationManager;
    }
}
