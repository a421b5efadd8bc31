/*
 * Builds the IdentityContext for an incoming gateway message. The bearer token and API key are
 * handed to the builder as lambdas, so they are resolved only when evaluated, while the method,
 * API name and version, resource path and service type are read at once from a REST or an Axis2
 * context. The preferred auth server alias comes from the iConfig bean.
 */
package com.zallador.pg.security.identity;

import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.model.Token;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.security.OpaqueToken;
import com.zallador.pg.axis2.PGAxis2MessageContext;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfig;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.BaseIAMUtility;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.IAMUtility;
import com.zallador.pg.utils.MessageContextUtils;

import org.apache.synapse.MessageContext;

public class IdentityContextCreator implements IIdentityContextCreator {

    @Override
    public IdentityContext create(MessageContext msgContext) {

        IdentityContext.IdentityBuilder builder = new IdentityContext.IdentityBuilder();
        // The explicit bearer token wins; a null or blank one falls back to the stored incoming
        // Authorization header, and with neither the supplier returns null.
        builder.withBearerToken(() -> {
            // explicitly specified bearer token
            String token = HttpUtils.getBearerToken(msgContext);
            // The trace records a masked placeholder, never the token itself.
            GatewayTracer.instance.get()
                    .input("Bearer token from Authorization header", () -> "Authorization: Bearer *************");
            
            // fall back to the incoming Authorization header
            if (token == null || token.trim().isEmpty()) {
                String authHeader = (String) MessageContextUtils
                        .getProperty(msgContext, "INCOMING_AUTHORIZATION_HEADER");
                // The prefix check ignores case, and the length guard leaves a bare "Bearer"
                // alone; "Bearer abc" becomes "abc", while a header not starting with bearer is
                // passed through whole.
                if (authHeader != null && authHeader.length() > 7
                        && authHeader.toLowerCase().startsWith("bearer")) {
                    authHeader = authHeader.substring(7);
                }
                token = authHeader;
            }
            
            Token output;
            if (token != null) {
                // Text that IAMUtility cannot parse as a JWT is wrapped as an OpaqueToken instead.
                JWT jwt = IAMUtility.getJWT(token);
                if (jwt == null) {
                    output = new OpaqueToken(token);
                } else {
                    output = new com.zallador.apigateway.core.security.JWT(jwt);
                }
                return output;
            }
            return null;
        });

        // For any other context type, method, API and path details stay unset on the builder.
        if (msgContext instanceof RestMessageContext) {
            RestMessageContext restContext = (RestMessageContext) msgContext;
            builder.withMethodType(
                    ((MethodType) restContext.getProperty("HTTP_METHOD_OBJECT")));
            builder.withApiName(restContext.getService().getApiName());
            builder.withApiVersion(restContext.getService().getApiVersion());
            String path = restContext.getResourcePath();
            // Drops one leading slash, so "/orders/1" becomes "orders/1"; a null path stays null.
            if (path != null && path.startsWith("/")) {
                path = path.substring(1, path.length());
            }
            builder.withResourcePath(path);
            builder.withServiceType(restContext.getService().getServiceType());

        } else if (msgContext instanceof PGAxis2MessageContext) {
            PGAxis2MessageContext pgAxisContext = (PGAxis2MessageContext) msgContext;
            // For SOAP calls the method is fixed to POST and the Axis2 operation name serves as
            // the resource path.
            Service pgService = (Service) pgAxisContext.getProperty("PGService");
            builder.withMethodType(MethodType.POST);
            builder.withApiName(pgService.getApiName());
            builder.withApiVersion(pgService.getApiVersion());
            builder.withResourcePath(pgAxisContext.getAxis2MessageContext()
                    .getAxisOperation().getName().toString());
            builder.withServiceType(pgAxisContext.getService().getServiceType());

        }

        builder.withApiKey(() -> {
            // The key taken from the request is preferred; the header is consulted only when that
            // is null.
            String key = BaseIAMUtility.getApiKeyFromRequest(msgContext);

            if (key == null) {
                key = BaseIAMUtility.getApiKeyFromHeader(msgContext);
            }

            return key;
        });

        IConfig config = (IConfig) ConfigProvider.getInstance()
                .getBeanProvider().getBean("iConfig");
        builder.withPreferredAuthServerAlias(config.getProperty("watt.server.oauth.authServer.alias"));

        return builder.build();
    }
}
