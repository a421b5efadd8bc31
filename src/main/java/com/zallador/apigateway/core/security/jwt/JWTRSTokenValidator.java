/*
 * Validates an RSA-signed JWT access token and reports the outcome as a JWTValidationResponse.
 * validate fetches the signing key's JWK JSON through a certificate supplier keyed by the token
 * header's key ID, verifies the signature, then checks the audience and the not-before/expiry
 * window, and stops at the first check that fails. matchAPIAudience tries a fixed sequence of
 * audience sources in order: the strategy audience, the local auth server's audience, the request
 * URI, the identified application's client IDs, and finally gateway scopes. It returns the first
 * hit. Each outcome is also written to the per-request GatewayTracer.
 */
package com.zallador.apigateway.core.security.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.zallador.apigateway.api.NonGatewayEntitySupplierType;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.api.model.solution.IGatewayScopeManager;
import com.zallador.apigateway.core.security.TokenValidator;
import com.zallador.apigateway.core.security.oauth2.OAuth2JWTTokenValidator;
import com.zallador.apigateway.core.security.oauth2.OAuth2TokenValidator;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.utils.CollectionUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;

public class JWTRSTokenValidator implements TokenValidator<JWTValidationResponse, JWTAccessToken, JWT> {


    private final static ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(JWTRSTokenValidator.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
    private final static ILogger logger = LOG_RES.logger();

    /**
     * Parse and signature errors never escape: ParseException and JOSEException are caught and
     * produce an invalid response carrying whatever claims and token were read before the failure.
     */
    @Override
    public JWTValidationResponse validate(JWTAccessToken accessToken) {
        JWTClaimsSet claimsSet = null;
        String incomingToken = null;
        String audience = null;
        try {
            logger.debugString(() -> "Authenticating jwt as JWT RSA.");
            // The supplier is scoped to the token's auth server alias and maps a key ID to the JWK
            // JSON string used as the verification key.
            Function<String, String> certificateSupplier = accessToken.getSupplierContext()
                    .getSupplier(NonGatewayEntitySupplierType.CERTIFICATES, accessToken.getAuthServerAlias(), String.class);
            SignedJWT signedJWT = SignedJWT.parse(accessToken.getAccessToken().getParsedString());

            String cert = certificateSupplier.apply(signedJWT.getHeader().getKeyID());
            // A missing key fails before claims are read, so the response carries null claims and
            // a null token.
            if (cert == null || cert.isEmpty()) {
                GatewayTracer.instance.get().output("JWT token validation result", "Cannot get certificates from the token"::toString);
                return buildResponse(claimsSet,incomingToken,null, false);
            }
            // RSAKey.parse expects JWK JSON, which is the string form the supplier returns for the
            // key ID.
            RSAKey rsaKey = RSAKey.parse(certificateSupplier.apply(signedJWT.getHeader().getKeyID()));
            RSASSAVerifier verifier = new RSASSAVerifier(rsaKey);
            // Claims and token are captured before verification so that a signature failure still
            // reports them.
            claimsSet = accessToken.getAccessToken().getJWTClaimsSet();
            incomingToken = accessToken.getAccessToken().getParsedString();
            if (!signedJWT.verify(verifier)) {
                GatewayTracer.instance.get().output("JWT token validation result", "Signature verification failed"::toString);
                return buildResponse(claimsSet,incomingToken,null, false);
            }

            // The audience check runs only when the token carries audiences; a token without them
            // skips it and succeeds with a null audience in the response.
            if (CollectionUtils.neitherNullNorEmpty(claimsSet.getAudience())) {
                audience = matchAPIAudience(claimsSet.getAudience(), OAuth2JWTTokenValidator.getScopes(accessToken.getAccessToken()),
                        accessToken.getIdentityContext(), accessToken.getSupplierContext(), accessToken.getAudience(),
                        OAuth2JWTTokenValidator.getScopeAuthServerName(accessToken));
                if (audience == null) {
                    GatewayTracer.instance.get().output("JWT token validation result", "Audience match failed"::toString);
                    return buildResponse(claimsSet,incomingToken,audience, false);
                }
            }

            if (!verifyExpiry(claimsSet)) {
                GatewayTracer.instance.get().output("JWT token validation result", "Expired token"::toString);
                return buildResponse(claimsSet,incomingToken,audience, false);
            }

            logger.debugString(() -> "JWT RSA Authentication successful");
            GatewayTracer.instance.get().output("JWT token validation result", "JWT RSA Authentication successful"::toString);
            return buildResponse(claimsSet,incomingToken,audience, true);
        } catch (ParseException | JOSEException e) {
            logger.debugString(() -> "Exception while verifying JWT Token " + e.getMessage());
        }

        return buildResponse(claimsSet,incomingToken,audience, false);
    }

    /**
     * Both claims are optional and an absent one passes; there is no clock-skew allowance, so an
     * expiry one millisecond before now fails, while a not-before equal to now passes because
     * after() is strict.
     */
    private boolean verifyExpiry(JWTClaimsSet claimsSet) {
        Date now = new Date ();
        Date notBefore = claimsSet.getNotBeforeTime();
        if (notBefore != null) {
            if (notBefore.after(now)) {
                logger.debugString(() -> "Not before validation failed");
                return false;
            }
        }
        Date expiry = claimsSet.getExpirationTime();
        if (expiry != null) {
            if (expiry.before(now)) {
                logger.debugString(() -> "JWT Token is expired at " + expiry);
                return false;
            }
        }

        return true;
    }

    /**
     * A null claims set maps to a null ClaimsSet; otherwise the raw claim map is converted before
     * being wrapped with the token, audience and flag.
     */
    public static JWTValidationResponse buildResponse(JWTClaimsSet claims, String token,String audience, boolean isValid) {
        ClaimsSet claimsSet = null;
        if (claims != null) {
            claimsSet = ClaimsSet.buildFrom(claims.getClaims());
        }
        return new JWTValidationResponse(claimsSet, token,audience, isValid);
    }


    /**
     * Returns the first token audience that matches, following the numbered steps in order, or
     * null when none match; the caller treats null as a failed audience check.
     */
    public static String matchAPIAudience(List<String> tokenAudiences, List<String> tokenScopes, IdentityContext app,
                                          SupplierContext supplierContext, String strategyAudience, String authServer) {
        // validate calls this only with a non-empty list; other callers get null back for empty
        // input.
        if (tokenAudiences == null || tokenAudiences.isEmpty()) {
            logger.traceString("No audience found in token, hence proceeding without audience check");
            return null;
        }
        logger.traceString(() -> "Token Audiences: " + tokenAudiences);

        // Step 1 - Check if the audience defined in the strategy is present in audience
        if (tokenAudiences.contains(strategyAudience)) {
            logger.traceString("Audience matched strategy audience");
            return strategyAudience;
        }
        // Step 2-  Check if the 'self' audience is present
        String gatewayAudience = getSelfAudience(supplierContext);
        // A blank self audience means there is no local auth server alias with a token generator,
        // so this step is skipped.
        if (!StringUtils.isBlank(gatewayAudience) && tokenAudiences.contains(gatewayAudience)) {
            return gatewayAudience;
        }

        // Step 3 - Check whether any audience matches the request uri
        String requestUri = OAuth2TokenValidator.getRequestUri(app);
        logger.traceString("Checking whether audience matches request uri: " + requestUri);

        for (String audience : tokenAudiences) {
            // This is a substring test: audience "orders" matches request URI
            // "/gw/orders/v1/items".
            if (requestUri.contains(audience)) {
                logger.traceString("Audience matched request uri: " + requestUri);
                return audience;
            }
        }

        logger.traceString("Audience did not match request uri: " + requestUri);

        // Step 4. Check whether any Audience matches the clients under identified application
        final Function<String, Collection> appIdSupplier = supplierContext.getSupplier(ReverseIndexType.clientId, Collection.class);

        logger.traceString(() -> "Checking  whether audience matches any clientid of identified application: " +
                app.getIdentifiedApplication().getApplicationID());

        for (String audience : tokenAudiences) {
            Collection<String> appIds = appIdSupplier.apply(audience);
            if (appIds != null && appIds.contains(app.getIdentifiedApplication().getApplicationID())) {
                logger.traceString("Audience matched a client id in identified application");
                return audience;
            }
        }

        logger.traceString(() -> "Audience did not match application id: " + app.getIdentifiedApplication().getApplicationID());

        // Step 5. Check whether any Audience matches the audience given in gatewayscopes those are given in tokenscopes
        if (app.getResourcePath() == null) {

            // If no gateway scopes available in token, check the audience based on tokenAudiences
            if (tokenScopes != null && !tokenScopes.isEmpty()) {
                IGatewayScopeManager scopeManager = (IGatewayScopeManager) ConfigProvider.getInstance().getBeanProvider().getBean("scopeManager");

                Function<String, Collection> supplier = supplierContext.getSupplier(ReverseIndexType.oAuth2ScopeName, Collection.class);
                // Token scopes are mapped to gateway scope names through the oAuth2ScopeName
                // index; the set collapses duplicates when several token scopes map to the same
                // gateway scope.
                Set<String> gatewayScopes = new HashSet<>();
                for (String tokenScope : tokenScopes) {
                    Collection gs = supplier.apply(tokenScope);
                    if (gs != null) {
                        gatewayScopes.addAll(gs);
                    }
                }

                for (String scope : gatewayScopes) {
                    GatewayScope gs = scopeManager.getGatewayScope(scope);
                    if (gs != null && tokenAudiences.contains(gs.getAudience())) {
                        logger.traceString(() -> "Audience matched the audience given in gateway scope: " + gs.getScopeName());
                        return gs.getAudience();
                    }
                }
            }

            // Reached when no scope matched or the token has no scopes: any token audience with a
            // non-empty entry in the audience reverse index is accepted.
            Function<String, Collection> supplier = supplierContext.getSupplier(ReverseIndexType.audience, Collection.class);
            for (String audience : tokenAudiences) {
                Collection gs = supplier.apply(audience);
                if (gs != null && !gs.isEmpty()) {
                    return audience;
                }
            }
            return null;

        }
        logger.traceString("Checking whether audience matches audience given in gateway scope");

        final Function<String, Collection> gwScopesSupp = supplierContext.getSupplier(ReverseIndexType.resourceUris,
                Collection.class);
        // Escapes path-parameter braces so they stay literal in the generated keys; for example
        // "/items/{id}" becomes "/items/\{id\}".
        String resourcePath = app.getResourcePath().replaceAll("\\{([^\\}]*)\\}", "\\\\{$1\\\\}");
        MethodType requestMethod = app.getMethodType();

        // The candidate strings must equal the keys of the resourceUris index, so their format in
        // getResourceUris has to stay in step with how that index is built.
        Collection<String> resourceUris = getResourceUris(resourcePath, app.getApiName(), app.getApiVersion(), requestMethod);
        Set<String> gatewayScopes = new HashSet<>();
        for (String uri : resourceUris) {
            Collection<String> gatewayScopeIds = gwScopesSupp.apply(uri);
            if (gatewayScopeIds == null) {
                continue;
            }
            gatewayScopes.addAll(gatewayScopeIds);
        }

        // The set is never null; an empty set means no gateway scope is registered for this
        // resource, so matching fails.
        if (gatewayScopes == null || gatewayScopes.isEmpty()) {
            logger.traceString("Gateway scopes empty, audience match failed!");
            return null;
        }
        IGatewayScopeManager scopeManager = (IGatewayScopeManager) ConfigProvider.getInstance().getBeanProvider().getBean("scopeManager");

        for (String scope : gatewayScopes) {
            GatewayScope gatewayScope = scopeManager.getGatewayScope(scope);
            if (gatewayScope != null) {
                // A gateway scope counts only if one of its required auth scopes appears in the
                // token's scopes and belongs to the same auth server; a token with no scopes
                // passes this test for every gateway scope.
                if (matchAuthServerScope(tokenScopes, gatewayScope, authServer)) {
                    if (tokenAudiences.contains(gatewayScope.getAudience())) {
                        logger.traceString(() -> "Audience matched the audience given in gateway scope: " + gatewayScope.getScopeName());
                        return gatewayScope.getAudience();
                    }
                }
            }
        }

        logger.debugString(() -> "Audience match failed for audiences: " + tokenAudiences);
        return null;
    }

    /**
     * Looks up the alias named "local"; it returns "" instead of null when that alias is absent,
     * is not an auth server alias, or has no token generator config.
     */
    private static String getSelfAudience(SupplierContext context) {
        Function<String, Alias> aliasSupplier = context.getSupplier(GatewayEntityType.ALIAS, Alias.class);
        Alias self = aliasSupplier.apply("local");
        if (self != null && self.getType().equals(AliasType.authServerAlias)) {
            AuthServerAlias selfAuthServer = (AuthServerAlias) (Object) self;
            if (selfAuthServer.getTokenGeneratorConfig() != null) {
                return selfAuthServer.getTokenGeneratorConfig().getAudience();
            }
        }
        return "";
    }

    /**
     * With empty token scopes, every gateway scope is accepted; otherwise the name and the auth
     * server alias must both match on the same required scope.
     */
    private static boolean matchAuthServerScope(List<String> tokenScopes, GatewayScope gatewayScope, String authServer) {
        if (tokenScopes == null || tokenScopes.isEmpty()) {
            return true;
        }

        return gatewayScope.getRequiredAuthScopes().stream()
                .anyMatch(authServerScope -> tokenScopes.contains(authServerScope.getScopeName())
                        && authServerScope.getAuthServerAlias().equals(authServer));
    }

    private static List<String> getResourceUris(String resourcePath, String apiName, String apiVersion, MethodType method) {

        List<String> uris = new ArrayList<>();

        if (!resourcePath.startsWith("/")) {
            resourcePath = "/" + resourcePath;
        }

        // Colons in the path become dots before the keys are built, so a path containing ":"
        // produces keys with "." in its place.
        resourcePath = resourcePath.replaceAll(":", ".");
        // To match <METHOD>/<APINAME>/<APIVERSION><RESOURCE_PATH>$
        uris.add(method.name().toLowerCase() + "/" + apiName + "/" + apiVersion + resourcePath + "$");

        // To match the resource path under any prefix
        uris.add(".*" + "/" + apiName + "/" + apiVersion + resourcePath + "$");

        //Match for any API resource if the scope is valid for an API
        uris.add(".*" + "/" + apiName + "/" + apiVersion);

        return uris;
    }


}
