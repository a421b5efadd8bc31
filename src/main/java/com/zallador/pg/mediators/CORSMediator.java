/*
 * Applies a CORS policy to a request. The Origin value comes from the incoming headers, or from a
 * nested transport header map when those lack it; a blank origin skips all checks. The origin must
 * match a '*' entry, an allowed origin pattern, or the JavaScript origin of an application that
 * consumes the current API. Preflight calls, flagged by a context property, get method and header
 * checks plus allow, max age and credentials headers; other calls get expose and credentials
 * headers. Headers gather in a local map that is merged into the response only after every check
 * passes, and each rejection sets 403 or 405 and returns false.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.enforce.appfinders.KnownApplicationsContainer;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

public  class CORSMediator extends AbstractMediator {


    public static final String ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
    public static final String ACCESS_CONTROL_MAX_AGE = "Access-Control-Max-Age";
    public static final String ACCESS_CONTROL_ALLOW_CREDENTIALS = "Access-Control-Allow-Credentials";
    public static final String ACCESS_CONTROL_EXPOSE_HEADERS = "Access-Control-Expose-Headers";
    public static final String ACCESS_CONTROL_ALLOW_METHODS = "Access-Control-Allow-Methods";
    public static final String ACCESS_CONTROL_ALLOW_HEADERS = "Access-Control-Allow-Headers";
    /**
     * Shared by every instance; maps an origin to the ids of applications registered with it
     * through the jsOrigin reverse index.
     */
    public static final KnownApplicationsContainer<String> knownApplications = new KnownApplicationsContainer<>(ReverseIndexType.jsOrigin);

    /**
     * Entries are regular expressions matched against the whole Origin value, except a literal '*'
     * entry, which is tested first and allows any origin.
     */
    private final Set<String> allowedOrigins = new HashSet<>();
    private final long maxAge;
    private final Set<String> allowMethods = new HashSet<>();
    private final Set<String> allowHeaders = new HashSet<>();
    private final Set<String> exposeHeaders = new HashSet<>();
    private final boolean allowCredentials;
    
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(CORSMediator.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
    
    /**
     * Leaves every set empty, so only application origins can pass; maxAge is -1 and credentials
     * are not allowed.
     */
    public CORSMediator() {
        maxAge = -1L;
        allowCredentials = false;
    }

    
    /**
     * A null collection leaves its set empty. Other collections are copied into this instance's
     * own sets, so duplicates collapse and later changes to the arguments have no effect here.
     */
    public CORSMediator(final Collection<String> allowedOrigins, final Collection<String> allowMethods,
            final Collection<String> allowHeaders, final Collection<String> exposeHeaders,
            final long maxAge, final boolean allowCredentials) {

        if (allowedOrigins != null) {
            this.allowedOrigins.addAll(allowedOrigins);
        }
        if (allowMethods != null) {
            this.allowMethods.addAll(allowMethods);
        }
        if (allowHeaders != null) {
            this.allowHeaders.addAll(allowHeaders);
        }
        if (exposeHeaders != null) {
            this.exposeHeaders.addAll(exposeHeaders);
        }
        this.maxAge = maxAge;
        this.allowCredentials = allowCredentials;
    }

    @Override
    public boolean mediate(MessageContext messageContext) {
    	LOG_RES.logger().debugString(()-> "CORS policy started");
    	
    	String originHeader = getOriginHeader(messageContext);
        GatewayTracer.instance.get().input("Origin",()-> originHeader);
        // getOriginHeader may return an empty string, which counts as no Origin and lets the
        // request through untouched.
        if (CollectionUtils.isBlank(originHeader)) {
            //Origin header is not there, So cors does not need to be validated
            return true;
        }
        // Collected here rather than in the context so a rejected request adds no CORS headers.
        Map<String, String> responseHeaders = new HashMap<>();

        if (!validateOriginHeader(messageContext, originHeader, responseHeaders)) {
        	return false;
        }
        
        //Origin header is validated, need to remove from context so that other mediators does not validate it
        Object validateOriginHeaderObj = messageContext.getProperty("validateOriginHeader");
        // When the context asks only for origin validation, the flag is reset to "false" and the
        // method returns before any headers are merged. A later run of this mediator on the same
        // context therefore performs the full policy.
        if (validateOriginHeaderObj instanceof String && ((String) validateOriginHeaderObj).equalsIgnoreCase("true")) {
        	messageContext.setProperty("validateOriginHeader", "false");
        	return true;
        }

        // Preflight is decided by this context property, not by the request's HTTP method; only
        // the string "true", in any case, selects it.
        Object o = messageContext.getProperty("preflightCORSResponse");
        if (o instanceof String && ((String) o).equalsIgnoreCase("true")) {
        	
            //preflight response, need to add the response headers
            if (!handlePreflightResponse(messageContext, responseHeaders)) {
            	return false;
            }

        } else {
        	handleCORSResponse(responseHeaders);
        }

        if (!responseHeaders.isEmpty()) {
            Map<String, String> responseHeadersFromCtx = RuntimeHttpUtils.getResponseHeaders(messageContext);
            responseHeadersFromCtx.putAll(responseHeaders);
        }
        
        GatewayTracer.instance.get().output("CORS response headers",
                () -> responseHeaders);
        
    	LOG_RES.logger().debugString(()-> "CORS policy finished");
        
        return true;
    }
    
    /**
     * Looks up the application ids registered for the origin, then returns true as soon as one of
     * those applications lists the current API id among its consumed APIs. No registered
     * application, or no consuming one, gives false. The context must be a GatewayMessageContext,
     * and the application manager bean is fetched on each call.
     */
    public boolean matchApplicationOrigin(String origin, MessageContext context) {
    	Collection<String> appIds = knownApplications.getApplicationIds(origin);
    	if (appIds != null && !appIds.isEmpty()) {
    		IApplicationManager appManager = (IApplicationManager) ConfigProvider.getInstance().getBeanProvider()
    				.getBean("applicationManager");
    		String apiId = ((GatewayMessageContext) context).getService().getApiId();
    		
    		for (String appId : appIds) {
    			List<String> consumedAPIs = appManager.getConsumedAPIs(appId);
    			if (consumedAPIs.contains(apiId)) {
    				GatewayTracer.instance.get().input("Origin header matched for application",
                            () -> appManager.getApplication(appId).getName());
    				
    				LOG_RES.logger().debugString(()-> "Application's javascript origins matches the origin header apiId : "+apiId);
    				return true;
    			}
    		}
    		LOG_RES.logger().debugString(()-> "No application with javascript origins does matching with origin header");
    	} else {
    		LOG_RES.logger().debugString(()-> "No registered application for the API to validate the javascript origins");
    	}
    	return false;
    }

    /**
     * Checks run in order and stop at the first failure: request headers present,
     * Access-Control-Request-Method present, and that method equal, ignoring case, to an allowed
     * method. Each of these failures sets status 405. For example, with allowed methods GET and
     * POST, a requested "post" passes and the response lists both methods.
     */
    public boolean handlePreflightResponse(MessageContext messageContext, Map<String, String> responseHeaders) {

    	Map<String, String> reqHeaders = RuntimeHttpUtils.getIncomingRequestHeaders(messageContext);
        if (reqHeaders == null || reqHeaders.isEmpty()) {
        	LOG_RES.logger().debugString(()-> "Request headers is null or empty so sending 405 status to client");
        	BaseUtils.setProperty(messageContext, HTTPConstants.MC_HTTP_STATUS_CODE, 405);
            return false;
        }

        String accessControlRequestMethod = RuntimeHttpUtils.getHeaderIgnoreCase(reqHeaders, "Access-Control-Request-Method");
        GatewayTracer.instance.get().input("Access-Control-Request-Method",
                () -> accessControlRequestMethod);
        if (CollectionUtils.isBlank(accessControlRequestMethod)) {
        	LOG_RES.logger().debugString(()-> "Access-Control-Request-Method header is null or empty so sending 405 status to client");
        	BaseUtils.setProperty(messageContext, HTTPConstants.MC_HTTP_STATUS_CODE, 405);
        	return false;
        }
        
        Optional<String> methodOptional = allowMethods.stream().filter(method -> (method.equalsIgnoreCase(accessControlRequestMethod))).findAny();
        if (!methodOptional.isPresent()) {
        	LOG_RES.logger().debugString(()-> "Access-Control-Request-Method header is not matching with the allowed methods so sending 405 status to client");
        	BaseUtils.setProperty(messageContext, HTTPConstants.MC_HTTP_STATUS_CODE, 405);
            return false;
        }
        
        // Lists every allowed method, not just the requested one; the order follows the HashSet,
        // not the configuration.
        responseHeaders.put(ACCESS_CONTROL_ALLOW_METHODS, String.join(",", allowMethods));

        // A '*' entry answers with '*' and skips the per-header check entirely.
        if (allowHeaders.contains("*")) {
        	LOG_RES.logger().debugString(()-> "Allowed headers has *");
        	responseHeaders.put(ACCESS_CONTROL_ALLOW_HEADERS, "*");
        } else {
        	if (!validateAllowHeader(messageContext, responseHeaders, reqHeaders)) {
        		return false;
        	}
        }

        // Written even for the default -1, which then appears as "-1".
        responseHeaders.put(ACCESS_CONTROL_MAX_AGE, String.valueOf(maxAge));

        // Unlike the non-preflight path, this omits the credentials header when credentials are
        // not allowed.
        if (allowCredentials) {
        	responseHeaders.put(ACCESS_CONTROL_ALLOW_CREDENTIALS, String.valueOf(allowCredentials));
        }
        
        return true;
    }

	/**
	 * Splits Access-Control-Request-Headers on commas, trims each item and requires a
	 * case-insensitive match in allowHeaders. The first miss sets 403 with a message and removes
	 * the Allow-Methods header already added. For example, a request for "Content-Type, X-Trace"
	 * with only content-type allowed fails on X-Trace. A blank request header passes, and the full
	 * allowed list is then echoed if it is not empty.
	 */
	private boolean validateAllowHeader(MessageContext messageContext, Map<String, String> responseHeaders, Map<String, String> reqHeaders) {
		String accessControlRequestHeader = RuntimeHttpUtils.getHeaderIgnoreCase(reqHeaders, "Access-Control-Request-Headers");
		GatewayTracer.instance.get().input("Access-Control-Request-Headers",
                () -> accessControlRequestHeader);

		LOG_RES.logger().debugString(()-> "Access-Control-Request-Header from client : "+accessControlRequestHeader);
		if (!(CollectionUtils.isBlank(accessControlRequestHeader))) {
			String[] acrArray = accessControlRequestHeader.split(",");
			for (String item : acrArray) {
				Optional<String> headerOptional = allowHeaders.stream()
						.filter(header -> header.equalsIgnoreCase(item.trim())).findAny();
				if (!headerOptional.isPresent()) {
					LOG_RES.logger().debugString(()-> "Access-Control-Request-Header header is not matching with the allowed headers so sending 403 status to client");
					BaseUtils.setProperty(messageContext, HTTPConstants.MC_HTTP_STATUS_CODE, 403);
					BaseUtils.setProperty(messageContext, HTTPConstants.MC_HTTP_STATUS_MESSAGE, "Header not supported");
					responseHeaders.remove(ACCESS_CONTROL_ALLOW_METHODS);
					return false;
				}
			}
		}
		if (!(allowHeaders.isEmpty())) {
			LOG_RES.logger().debugString(()-> "Allowed headers is not empty and matches with the incoming Access-Control-Request-Header");
			responseHeaders.put(ACCESS_CONTROL_ALLOW_HEADERS, String.join(",", allowHeaders));
		}
		return true;
	}

    /**
     * Used for non-preflight calls; the credentials header is always written, as "false" when
     * credentials are off.
     */
    public void handleCORSResponse(Map<String, String> responseHeaders) {
    	
    	if (!(exposeHeaders.isEmpty())) {
            responseHeaders.put(ACCESS_CONTROL_EXPOSE_HEADERS, String.join(",", exposeHeaders));
        }
    	
		responseHeaders.put(ACCESS_CONTROL_ALLOW_CREDENTIALS,String.valueOf(allowCredentials));
	}

	/**
	 * Pattern.matches compiles each allowed origin and needs the whole value to match: the pattern
	 * "a.*" accepts "abc", while "b" does not. Application origins are consulted only when no
	 * pattern matches; failing both sets 403 with a message.
	 */
	public boolean validateOriginHeader(MessageContext messageContext, String originHeader, Map<String, String> responseHeaders) {
		if (allowedOrigins.contains("*")) {
			LOG_RES.logger().debugString(() -> "Allowed Origins has *");
			responseHeaders.put(CORSMediator.ACCESS_CONTROL_ALLOW_ORIGIN, "*");
			return true;
		}
		boolean matched = false;
		for (final String allowedOrigin : this.allowedOrigins) {
			if (Pattern.matches(allowedOrigin, originHeader)) {
				LOG_RES.logger().debugString(()->"Pattern matched for orign header : "+originHeader+" allowed Orign : "+allowedOrigin);
                responseHeaders.put(CORSMediator.ACCESS_CONTROL_ALLOW_ORIGIN, originHeader);
                matched = true;
                break;
            }
        }

        if (!matched && !matchApplicationOrigin(originHeader, messageContext)) {
        	LOG_RES.logger().debugString(()-> "Allowed origin is not matched so sending 403 to client");
            BaseUtils.setProperty(messageContext, HTTPConstants.MC_HTTP_STATUS_CODE, 403);
            BaseUtils.setProperty(messageContext, HTTPConstants.MC_HTTP_STATUS_MESSAGE, "Specified Origin is not allowed");
            return false;
        }
        
        //Adding the origin header to response if it is true
        responseHeaders.put(CORSMediator.ACCESS_CONTROL_ALLOW_ORIGIN, originHeader);
		return true;
	}
	

	/**
	 * Prefers the Origin header from the incoming request, found ignoring case. If that is blank,
	 * it falls back to the "Origin" key, matched exactly, inside the
	 * WM_RESPONSE_TRANSPORT_HEADERS_MAP entry of the TRANSPORT_HEADERS property. It returns the
	 * empty string when there are no request headers and the fallback finds nothing.
	 */
	public String getOriginHeader (MessageContext messageContext) {
		String origin = "";
		
		Map<String, String> reqHeaders = RuntimeHttpUtils.getIncomingRequestHeaders(messageContext);
        if (reqHeaders != null && !reqHeaders.isEmpty()) {
        	origin = RuntimeHttpUtils.getHeaderIgnoreCase(reqHeaders, "Origin");
        }
        
        if (!CollectionUtils.isBlank(origin)) {
        	return origin;
        }
        
        Object transportHeadersObject = messageContext
	              .getProperty("TRANSPORT_HEADERS");
	      if (transportHeadersObject instanceof Map) {
	        Object wmResponseHeadersMap = ((Map) transportHeadersObject)
	            .get("WM_RESPONSE_TRANSPORT_HEADERS_MAP");
	        if (wmResponseHeadersMap instanceof Map) {
	        	Object originObject = ((Map) wmResponseHeadersMap)
    	            .get("Origin");
	        	if (originObject instanceof String) {
	        		origin = (String) originObject;
	        	}
	        }
	      }
        // Copied because origin is reassigned and the logging lambda needs an effectively final
        // variable.
        String finalOrigin = origin;
        LOG_RES.logger().debugString(()-> "Origin header from the request : "+finalOrigin);
        return origin;
	}

}
