/*
 * Decides whether an opaque OAuth2 access token is accepted for the current request, by one of two
 * paths. With no earlier strategy response on the token, it resolves the named auth server alias
 * and posts the token to that alias's introspection endpoint with HTTP Basic client credentials.
 * It then parses the JSON reply into a claims set and authenticates only an active token whose
 * scopes match the request. With an earlier response nothing is sent: its claims are reused and
 * only an audience check can narrow its result. Public static helpers read audience, owner, user
 * id and scopes from a claims set.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.security.TokenValidator;
import com.zallador.apigateway.core.security.http.AbstractHttpClient;
import com.zallador.apigateway.core.security.http.PoolingHttpClient;
import com.zallador.apigateway.core.security.jwt.JWTRSTokenValidator;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;

public class OAuth2TokenValidator implements TokenValidator<OAuth2ValidationResponse, OpaqueOAuth2AccessToken, String> {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(OAuth2TokenValidator.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
    private static final ILogger logger = LOG_RES.logger();

    public static String getRequestUri (IdentityContext identity) {
        StringBuilder vsScopeBuilder = new StringBuilder();
        if (identity.getServiceType() == ServiceType.SOAP){
            vsScopeBuilder.append(".*/").append(identity.getApiName()).append("/").append(identity.getApiVersion()).append("/").append(identity.getResourcePath());
        } else {
            MethodType httpMethod = identity.getMethodType();
            vsScopeBuilder.append(httpMethod.name().toLowerCase()).append("/").append(identity.getApiName()).append("/").append(identity.getApiVersion()).append("/").append(identity.getResourcePath());
        }
        return vsScopeBuilder.toString();
    }

    /**
     * Looks the name up through the context's alias supplier. A missing alias and an alias of
     * another kind both yield null, which validate treats as an invalid introspection setup.
     */
    private AuthServerAlias getAuthServerAlias(String aliasName, SupplierContext context) {
        Function<String, Alias> aliasSupplier = context.getSupplier(GatewayEntityType.ALIAS, Alias.class);
        Alias alias = aliasSupplier.apply(aliasName);
        return alias instanceof AuthServerAlias ? (AuthServerAlias) alias : null;
    }

    @Override
    public OAuth2ValidationResponse validate(OpaqueOAuth2AccessToken accessToken) {
        if (accessToken.getPrevAuthStrategyResponse() == null) {
            AuthServerAlias alias = getAuthServerAlias(accessToken.getAuthServerAlias(), accessToken.getSupplierContext());
            logger.traceString("Introspection configuration: AuthServer: [" + alias + "], remoteIntrospection: " +
                    ((alias == null)? "null" : alias.getRemoteIntrospectionConfig()));
            // Without an alias, an introspection config or a non-blank endpoint, no request is
            // made. The response is unauthenticated and holds only the raw token, with no claims,
            // scopes or audience.
            if (alias == null || alias.getRemoteIntrospectionConfig() == null ||
                    StringUtils.isBlank(alias.getRemoteIntrospectionConfig().getIntrospectionEndpoint())) {
                logger.warn("Invalid introspection");
                return new OAuth2ValidationResponse(null,accessToken.getAccessToken(),null, null,null,false, null, null);
            }
            String introspectionUrl = alias.getRemoteIntrospectionConfig().getIntrospectionEndpoint();
            String user = alias.getRemoteIntrospectionConfig().getClientId();
            String password = alias.getRemoteIntrospectionConfig().getClientSecret().getCachedSecret();
            // The cached secret is preferred; when it is empty or begins with '***', the secret is
            // read through getSecret instead.
            if (CollectionUtils.isEmpty(password) || password.startsWith("***")) {
                password = alias.getRemoteIntrospectionConfig().getClientSecret().getSecret();
            }
            // The HTTP Basic header is Base64 of 'clientId:secret', encoded with the platform
            // default charset because getBytes is given none. A null id or secret becomes the text
            // 'null' in this string.
            String authString = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
            // Only the secret's length is logged, not its value.
            logger.traceString("Introspection Request: " + introspectionUrl + ", user: " + user +
                    ", password-size: " + (password == null ? 0 : password.length()));

            // An HTTP error reply comes back as '{}', which holds no 'active' claim, so the token
            // ends up unauthenticated instead of an exception being thrown.
            String response = performIntrospectionRequest(accessToken.getAccessToken(), introspectionUrl, authString);
            logger.traceString("Introspection Response: " + response);
            String audience = null;
            ClaimsSet claimsSet = null;
            List<String> scopes = null;
            try {
                claimsSet = ClaimsSet.buildFrom(response);
                Boolean isActive = claimsSet.getClaimValue("active", Boolean.class);
                // A missing or null 'active' claim counts as inactive.
                boolean active = isActive == null ? false: isActive.booleanValue();
                scopes = getScopes(claimsSet);
                // Rejected tokens still carry their claims and scopes in the response.
                if (!active || scopes == null) {
                    return buildResponse(claimsSet, accessToken, scopes, false, audience);
                }
                // Scope matching is delegated to OAuth2JWTTokenValidator.matchScope with the
                // request identity, the supplier context and the alias name. No audience is
                // checked on this path.
                if (!OAuth2JWTTokenValidator.matchScope(scopes, accessToken.getSupplierContext(), accessToken.getIdentityContext(),
                        accessToken.getAuthServerAlias())) {
                    return buildResponse(claimsSet, accessToken, scopes, false, audience);
                }
                return buildResponse(claimsSet, accessToken, scopes, true, audience);
            } catch (IOException e) {
                logger.errorStackTrace("OAuth2ValidationResponse.validate", e);
                return buildResponse(claimsSet, accessToken, scopes, false, audience);
            }
        } else {
            // A previous strategy already validated the token; only the audience is checked here
            AuthStrategyResponse previous = accessToken.getPrevAuthStrategyResponse();
            List<String> tokenAudiences = getAudience(previous.getClaimsSet());
            List<String> tokenScopes = getScopes(previous.getClaimsSet());
            String audience = null;
            // Audience is matched only when the earlier claims carry "aud". The outcome then
            // requires both the previous authentication flag and a matched audience.
            if (CollectionUtils.neitherNullNorEmpty(tokenAudiences)) {
                // matchAPIAudience receives the token audiences and scopes, the request identity,
                // the expected audience and the alias. Its result is stored as the response
                // audience, and null means no match.
                audience = JWTRSTokenValidator.matchAPIAudience(tokenAudiences, tokenScopes,
                        accessToken.getIdentityContext(), accessToken.getSupplierContext(),
                        accessToken.getAudience(), accessToken.getAuthServerAlias());

                // The earlier response's own scopes, user and client are copied; tokenScopes
                // served only the audience match.
                return new OAuth2ValidationResponse(previous.getClaimsSet(), previous.getIncomingToken(), previous.getScopes(),
                        previous.getUserName(), previous.getClientId(),
                        previous.isAuthenticated() && (audience != null), previous.getUserId(), audience);
            }
            // With no 'aud' claim, the earlier result passes through unchanged with a null
            // audience.
            return new OAuth2ValidationResponse(previous.getClaimsSet(), previous.getIncomingToken(), previous.getScopes(),
                    previous.getUserName(), previous.getClientId(),
                    previous.isAuthenticated(), previous.getUserId(), audience);
        }
    }

    /**
     * Owner, client id and user id are derived from the claims, so a null claimsSet gives a null
     * owner and user id. The token field is the raw opaque token.
     */
    private static OAuth2ValidationResponse buildResponse(ClaimsSet claimsSet, OpaqueOAuth2AccessToken accessToken, List<String> scopes, boolean isAuthenticated, String audience) {
        return new OAuth2ValidationResponse(claimsSet, accessToken.getAccessToken(), scopes,
                getResourceOwner(claimsSet), OAuth2JWTTokenValidator.getClientId(claimsSet), isAuthenticated, getUserId(claimsSet), audience);
    }

    /**
     * A single string gives a one-element list, and any other non-null value is cast to List with
     * each element turned into its text. A missing claim gives null, not an empty list. Example:
     * 'aud' of ['api', 7] gives ['api', '7'].
     */
    public static List<String> getAudience(ClaimsSet claimsSet) {
        Object audience = claimsSet.getClaimValue("aud", Object.class);
        if (audience instanceof String) {
            return Collections.singletonList((String) audience);
        } else if (audience != null){
            List<String> result = new ArrayList<>();
            List aud = (List) audience;
            for (Object obj: aud) {
                result.add(obj.toString());
            }
            return result;
        }
        return null;
    }

    /**
     * The first non-null of 'username', 'owner_id' and 'sub' wins. Example: claims with 'sub' 's1'
     * and 'owner_id' 'o1' but no 'username' give 'o1'.
     */
    public static String getResourceOwner(ClaimsSet claimsSet) {
        if (claimsSet == null)
            return null;
        String resourceOwner = claimsSet.getClaimValue("username", String.class);
        if(resourceOwner == null)
            resourceOwner = claimsSet.getClaimValue("owner_id", String.class);
        if(resourceOwner == null)
            resourceOwner = claimsSet.getClaimValue("sub", String.class);
        return resourceOwner;
    }

    public static String getUserId(ClaimsSet claimsSet) {
        if (claimsSet == null)
            return null;
        return claimsSet.getClaimValue("uid", String.class);
    }

    /**
     * Tries 'scope', 'scopes', 'scp' and 'roles' in that order and returns the first non-empty
     * list, so the result is never null. Example: 'scope' absent and 'scp' ['read'] gives
     * ['read']; none of them present gives an empty list.
     */
    public static List<String> getScopes(ClaimsSet claimsSet) {
        if (claimsSet == null)
            return new ArrayList<>();
        List<String> scopes = getScopes(claimsSet, "scope");
        if (CollectionUtils.neitherNullNorEmpty(scopes))
            return scopes;
        scopes = getScopes(claimsSet, "scopes");
        if (CollectionUtils.neitherNullNorEmpty(scopes))
            return scopes;
        scopes = getScopes(claimsSet, "scp");
        if (CollectionUtils.neitherNullNorEmpty(scopes))
            return scopes;
        scopes = getScopes(claimsSet, "roles");
        if (CollectionUtils.neitherNullNorEmpty(scopes))
            return scopes;
        return new ArrayList<>();
    }

    /**
     * A string claim is split on single spaces into a fixed-size list, so 'read  write' with two
     * spaces gives ['read', '', 'write']. A list claim is copied element by element, as text, into
     * a new modifiable list. An absent claim gives an empty list.
     */
    private static List<String> getScopes(ClaimsSet data, String claimName) {
        List<String> scopes = new ArrayList<>();
        Object s = data.getClaimValue(claimName, Object.class);
        if (s instanceof String) {
            scopes = Arrays.asList(((String) s).split(" "));
        } else if (s != null){
            List sList = (List) s;
            for (Object scp: sList) {
                scopes.add(scp.toString());
            }
        }
        return scopes;
    }

    /**
     * Posts the token as form data with token_type_hint 'access_token', asking for JSON and
     * sending the Basic header. Only an HTTP error response is caught: it is logged with status
     * and message and mapped to '{}'. Other exceptions propagate to the caller.
     */
    private String performIntrospectionRequest(String token, String introspectionUrl, String authString)  {
        try {
            return new PoolingHttpClient().getBuilder().withUrl(introspectionUrl)
                    .withFormParameter("token", token)
                    .withFormParameter("token_type_hint", "access_token")
                    .withHeader("Accept", "application/json")
                    .withHeader("Authorization", authString)
                    .buildPostRequest().perform().getBody();
        } catch (AbstractHttpClient.ErrorResponse e) {
            logger.warnString("Exception during remote introspection: " + e.getStatusCode() + " (" + e.getErrorMessage() + ")");
            return "{}";
        }
    }
}
