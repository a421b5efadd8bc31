/*
 * Adds CORS response headers when the request carries an Origin header and otherwise leaves the
 * message untouched. The origin is accepted if "*" is configured (the response then says "*"), if
 * it fully matches one of the configured regular expressions, or if an application registered for
 * that origin consumes the API being called. The method, header and expose lists are sent as
 * comma-joined values only when they are not empty. mediate returns true on every path, so a
 * rejected origin only means the Allow-Origin header is left out.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.enforce.appfinders.KnownApplicationsContainer;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

public class CORSMediator extends AbstractMediator implements ICORSMediator {

    public static final String ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin";

    public static final String ACCESS_CONTROL_MAX_AGE = "Access-Control-Max-Age";

    public static final String ACCESS_CONTROL_ALLOW_CREDENTIALS = "Access-Control-Allow-Credentials";

    public static final String ACCESS_CONTROL_EXPOSE_HEADERS = "Access-Control-Expose-Headers";

    public static final String ACCESS_CONTROL_ALLOW_METHODS = "Access-Control-Allow-Methods";

    public static final String ACCESS_CONTROL_ALLOW_HEADERS = "Access-Control-Allow-Headers";

    /**
     * Shared by every instance and looked up by origin, so one origin can map to several
     * application ids.
     */
    public static final KnownApplicationsContainer<String> knownApplications = new KnownApplicationsContainer(ReverseIndexType.jsOrigin);

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(CORSMediator.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

    private final Set<String> allowedOrigins = new HashSet<>();
    private final long maxAge;
    private final Set<String> allowMethods = new HashSet<>();
    private final Set<String> allowHeaders = new HashSet<>();
    private final Set<String> exposeHeaders = new HashSet<>();
    private final boolean allowCredentials;

    /**
     * With this constructor all sets stay empty, so an origin can only be accepted through the
     * application lookup, and the max age sent is -1.
     */
    public CORSMediator() {
        maxAge = -1;
        allowCredentials = false;
    }

    /**
     * Null collections are treated as empty, and duplicate entries collapse because the values are
     * kept in sets.
     */
    public CORSMediator(Collection<String> allowedOrigins, Collection<String> allowMethods, Collection<String> allowHeaders,
            Collection<String> exposeHeaders, long maxAge, boolean allowCredentials) {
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
        LOG_RES.logger().debugString(() -> "CORS policy started");
        Map<String, String> reqHeaders = HttpUtils.getRequestHeaders(messageContext);
        Map<String, String> responseHeaders = HttpUtils.getHeaders(messageContext);
        String origin = HttpUtils.getHeaderIgnoreCase(reqHeaders, "Origin");
        // Requests without an Origin header get no CORS headers at all.
        if (origin == null) {
            return true;
        }
        // A literal "*" anywhere in the set skips pattern matching; the other entries are used as
        // regular expressions.
        if (!allowedOrigins.contains("*")) {
            boolean matched = false;
            for (String allowedOrigin : allowedOrigins) {
                if (Pattern.matches(allowedOrigin, origin)) {
                    responseHeaders.put(ACCESS_CONTROL_ALLOW_ORIGIN, origin);
                    matched = true;
                    break;
                }
            }
            // The application lookup runs only when no configured pattern matched.
            if (!matched && matchApplicationOrigin(origin, messageContext)) {
                responseHeaders.put(ACCESS_CONTROL_ALLOW_ORIGIN, origin);
            }
        } else {
            responseHeaders.put(ACCESS_CONTROL_ALLOW_ORIGIN, "*");
        }

        // The sets are HashSets, so the order of the joined values is not fixed.
        if (!exposeHeaders.isEmpty()) {
            responseHeaders.put(ACCESS_CONTROL_EXPOSE_HEADERS, String.join(",", exposeHeaders));
        }
        if (!allowMethods.isEmpty()) {
            responseHeaders.put(ACCESS_CONTROL_ALLOW_METHODS, String.join(",", allowMethods));
        }
        if (!allowHeaders.isEmpty()) {
            responseHeaders.put(ACCESS_CONTROL_ALLOW_HEADERS, String.join(",", allowHeaders));
        }

        // Max age and credentials are written whenever an Origin is present, even if the origin
        // was not accepted.
        responseHeaders.put(ACCESS_CONTROL_MAX_AGE, String.valueOf(maxAge));
        responseHeaders.put(ACCESS_CONTROL_ALLOW_CREDENTIALS, String.valueOf(allowCredentials));
        LOG_RES.logger().debugString(() -> "CORS policy finished");
        return true;
    }

    /**
     * Returns true as soon as any application known for this origin lists the current API id among
     * its consumed APIs, and false when the origin has no applications.
     */
    public boolean matchApplicationOrigin(String origin, MessageContext context) {
        Collection<String> appIds = knownApplications.getApplicationIds(origin);
        if (appIds == null || appIds.isEmpty()) {
            return false;
        }
        // The application manager is fetched from the bean registry on every call rather than held
        // in a field.
        IApplicationManager appManager = (IApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
        String apiId = MessageContextUtils.getService(context).getApiId();
        for (String appId : appIds) {
            List<String> consumedAPIs = appManager.getConsumedAPIs(appId);
            if (consumedAPIs.contains(apiId)) {
                return true;
            }
        }
        return false;
    }

}
