/*
 * Validates JWT access tokens for the gateway. For OAuth2 tokens the scope claim is read, and each
 * token scope is mapped through the supplier context to gateway scopes whose required auth server
 * matches. Those are then mapped to OAuth2 scopes whose regex values are tried against the request
 * URI, and the first match authenticates. Other JWTs are passed to an HS or RS validator from the
 * supplier context, and that result is converted. Both paths end in an OAuth2ValidationResponse
 * carrying claims, client id, resource owner and user id where they can be read.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.zallador.apigateway.api.NonGatewayEntitySupplierType;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.oauth2.OAuth2Scope;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.core.security.TokenValidator;
import com.zallador.apigateway.core.security.jwt.JWTAccessToken;
import com.zallador.apigateway.core.security.jwt.JWTHSAccessToken;
import com.zallador.apigateway.core.security.jwt.JWTValidationResponse;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class OAuth2JWTTokenValidator implements TokenValidator<OAuth2ValidationResponse, JWTAccessToken, JWT> {


    /**
     * Logging resources are looked up once when the class loads, under the application management
     * facility.
     */
    private final static ILoggingResources LOG_RES =
        ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(OAuth2JWTTokenValidator.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

    private final static ILogger logger = LOG_RES.logger();

    @Override
    public OAuth2ValidationResponse validate(JWTAccessToken accessToken) {
        // Only OAuth2 tokens go through scope matching; every other JWTAccessToken is delegated to
        // validateJWT.
        if (accessToken instanceof JWTOAuth2AccessToken) {
            List<String> scopes = null;
            try {
                // Null scopes mean none of the scope claims was present; that case, a failed match
                // and a parse error all fall through to an unauthenticated response.
                scopes = getScopes(accessToken.getAccessToken());
                if (scopes != null && matchScope(scopes, accessToken.getSupplierContext(),
                    accessToken.getIdentityContext(), getScopeAuthServerName(accessToken))) {
                    return buildResponse(accessToken, scopes, accessToken.getAudience(), true);
                } else {
                    // Copied into an effectively final local because scopes is reassigned and the
                    // logging lambda must capture a fixed value.
                    final List<String> logScopes = scopes;
                    logger.debugString(() -> "Matching scopes failed: token scopes: " + logScopes);
                }
            } catch (ParseException e) {
                logger.debugString(() -> "Unable to parse JWT " + e.getMessage());
            }

            // Scopes may still be null here, for example when the claims could not be parsed.
            return buildResponse(accessToken, scopes, accessToken.getAudience(), false);
        }
        return validateJWT(accessToken);
    }

    public static String getScopeAuthServerName(JWTAccessToken accessToken) {
        try {
            // A scopeAuthServerName claim in the token overrides the strategy's alias for scope
            // matching.
            String scopeAuthServerName = accessToken.getAccessToken().getJWTClaimsSet().getStringClaim("scopeAuthServerName");
            if (scopeAuthServerName != null) {
                logger.traceString(String.format("[ScopeMatch] : scopeAuthServerName claim was found in the token; scope matching will consider %s as " +
                        "executed strategy's auth server", scopeAuthServerName));
                return scopeAuthServerName;
            } else {
                return accessToken.getAuthServerAlias();
            }
        }catch (Exception e) {
            logger.debugStackTrace(() -> "Error while parsing scope auth server name " , e);
            logger.errorString(() -> "Error while parsing scope auth server name " + e.getMessage());
            return accessToken.getAuthServerAlias();
        }
    }

    private OAuth2ValidationResponse validateJWT(JWTAccessToken accessToken) {
        TokenValidator validator = null;
        // HS tokens use the JWT_HS_VALIDATOR supplier and all others use the JWT_RS_VALIDATOR one,
        // both fetched with a null key.
        if (accessToken instanceof JWTHSAccessToken) {
            validator =
                accessToken.getSupplierContext().getSupplier(NonGatewayEntitySupplierType.JWT_HS_VALIDATOR,
                    TokenValidator.class)
                    .apply(null);
        } else {
            validator =
                accessToken.getSupplierContext().getSupplier(NonGatewayEntitySupplierType.JWT_RS_VALIDATOR,
                    TokenValidator.class)
                    .apply(null);

        }

        TokenValidator.ValidationResponse response = validator.validate(accessToken);
        // Only a JWTValidationResponse carries claims; scopes and client id are left null on this
        // path, and any other response keeps just the authenticated flag.
        if (response instanceof JWTValidationResponse) {
            JWTValidationResponse jwtResponse = (JWTValidationResponse) response;
            return new OAuth2ValidationResponse(jwtResponse.getClaims(), jwtResponse.getIncomingToken(), null,
                OAuth2TokenValidator.getResourceOwner(jwtResponse.getClaims()), null, jwtResponse.isAuthenticated(),
                OAuth2TokenValidator.getUserId(jwtResponse.getClaims()), jwtResponse.getAudience());
        } else {
            return new OAuth2ValidationResponse(null, null, null, null, null, response.isAuthenticated(), null, null);
        }
    }

    public static OAuth2ValidationResponse buildResponse(JWTAccessToken accessToken, List<String> scopes,
                                                               String audience, boolean isAuthenticated) {
        ClaimsSet incomingClaims = null;
        // The raw token string is taken before claims parsing, so it is present even when parsing
        // fails.
        String incomingToken = accessToken.getAccessToken().getParsedString();
        String clientId = null;
        String resourceOwner = null;
        String userId = null;

        // On an IOException or ParseException the claims, owner, client id and user id stay null,
        // but the response is still returned with the caller's flag.
        try {
            final JWTClaimsSet claimsSet = accessToken.getAccessToken().getJWTClaimsSet();
            // Claims are round-tripped through their string form into the gateway's ClaimsSet.
            incomingClaims = ClaimsSet.buildFrom(claimsSet.toString());
            resourceOwner = OAuth2TokenValidator.getResourceOwner(incomingClaims);
            clientId = getClientId(incomingClaims);
            userId = OAuth2TokenValidator.getUserId(incomingClaims);
        } catch (IOException | ParseException e) {
            logger.debugString(() -> "Unable to parse claims set " + e.getMessage());
        }

        return new OAuth2ValidationResponse(incomingClaims, incomingToken, scopes, resourceOwner, clientId,
            isAuthenticated, userId, audience);
    }

    public static String getClientId(final ClaimsSet claimsSet) {
        if (claimsSet == null) {
            return null;
        }

        // Claims are tried in a fixed order: cid, then client_id, then azp, then appid; the first
        // non-null value wins, and null comes back when none is set.
        String clientId = claimsSet.getClaimValue("cid", String.class);
        if (clientId != null) {
            return clientId;
        }

        clientId = claimsSet.getClaimValue("client_id", String.class);
        if (clientId != null) {
            return clientId;
        }

        clientId = claimsSet.getClaimValue("azp", String.class);
        if (clientId != null) {
            return clientId;
        }

        return claimsSet.getClaimValue("appid", String.class);
    }

    public static boolean matchScope(List<String> scopes, final SupplierContext context,
                                     final IdentityContext identityContext, String authServerAlias) {
        logger.traceString(() -> "[ScopeMatch] : tokenScopes : " + scopes);
        // Maps an OAuth2 scope name to the ids of the gateway scopes that reference it, through a
        // reverse index.
        Function<String, Collection> scopeSupplier =
            context.getSupplier(ReverseIndexType.oAuth2ScopeName, Collection.class);
        String requestURI = OAuth2TokenValidator.getRequestUri(identityContext);
        List<GatewayScope> gatewayScopes = new ArrayList<>();
        for (String scope : scopes) {
            // Token scopes unknown to the index give null and are skipped.
            Collection<String> gsIds = scopeSupplier.apply(scope);
            logger.traceString(() -> "[ScopeMatch] : matching gatewayScopeIds for the tokenScope [" + scope + "] : " + gsIds);
            if (gsIds == null)
                continue;
            for (String gsId : gsIds) {
                GatewayScope gatewayScope = context.getSupplier(GatewayEntityType.GATEWAY_SCOPE, GatewayScope.class)
                    .apply(gsId);
                if(gatewayScope != null) {
                    // A gateway scope is kept once any of its required auth scopes names the given
                    // alias; each non-matching entry checked before that point is traced as a
                    // failure.
                    for (GatewayScope.AuthServerScope authServerScope : gatewayScope.getRequiredAuthScopes()) {
                        if (authServerScope.getAuthServerAlias().equals(authServerAlias)) {
                            gatewayScopes.add(gatewayScope);
                            break;
                        } else {
                            GatewayTracer.instance.get().output("OAuth2 scope match result", () -> "Scope matching failed for OAuth2");
                            logger.traceString(String.format("[ScopeMatch] : GatewayScope id %s > %s:%s was not considered, because authServer not " +
                                    "matching with executed strategy's auth server %s", gatewayScope.getId(), authServerScope.getAuthServerAlias(),
                                authServerScope.getScopeName(), authServerAlias));
                        }
                    }
                }
            }
        }
        logger.traceString(() -> "[ScopeMatch] : Filtered GatewayScopes: " + gatewayScopes);
        // The kept gateway scopes' API scope ids are resolved to OAuth2Scope entries, and ids with
        // no entry are dropped.
        List<OAuth2Scope> oAuth2Scopes =
            gatewayScopes.stream().flatMap(gs -> gs.getApiScopes().stream())
                .map(id -> context.getSupplier(GatewayEntityType.OAUTH2SCOPE, OAuth2Scope.class).apply(id))
                .filter(oAuth2Scope -> oAuth2Scope != null)
                .collect(Collectors.toList());
        logger.traceString(() -> "[ScopeMatch] : requested URI : [" + requestURI + "]");
        // The first value, across all resolved scopes, that matches the start of the request URI
        // returns true; a gateway scope whose auth server matches but whose values do not match
        // grants nothing.
        for (OAuth2Scope oAuth2Scope :oAuth2Scopes) {
            for (String scopeValue : oAuth2Scope.getValues()) {
                if (scopeMatchesStartOfRequest(requestURI, scopeValue, true)) {
                    logger.traceString(() -> "[ScopeMatch] : got a match in the gatewayScopeURI [" + scopeValue + "]");
                    GatewayTracer.instance.get().output("OAuth2 scope match result", () -> "Scope matching successful for OAuth2");
                    return true;
                }
            }
        }
        // Reached when no combination of token scope, auth server and URI pattern lined up.
        GatewayTracer.instance.get().output("OAuth2 scope match result", () -> "Scope matching failed for OAuth2");
        logger.traceString("[ScopeMatch] : could not find a match for the requestedURI");
        return false;
    }

    private static boolean scopeMatchesStartOfRequest(String requestURI, String scope, boolean replace) {
        String toMatch = scope;
        if (replace) {
            toMatch = scope.replaceAll("/", ".").replaceAll(":", ".");
        }
        final Pattern pattern = Pattern.compile(toMatch);
        final Matcher matcher = pattern.matcher(requestURI);
        // lookingAt anchors only at the start, so a pattern without a trailing "$" also accepts
        // longer URIs, while a pattern ending in "$" must match the whole URI.
        return matcher.lookingAt();
    }

    public static List<String> getScopes(JWT data) throws ParseException {
        List<String> scopes = null;
        // Claim names are tried in this order and the first one present wins, even if a later
        // claim holds more scopes.
        final String[] possibleScopeKeys = {"scope", "scopes", "scp", "roles"};
        for (final String possibleScopeKey : possibleScopeKeys) {
            scopes = getScopes(data, possibleScopeKey);
            if (scopes != null) {
                break;
            }
        }

        return scopes;
    }

    private static List<String> getScopes(final JWT data, final String claimName) throws ParseException {
        List<String> scopes = null;
        try {
            // A JSON array claim is read as a list; a claim of another type throws and is retried
            // as a string below.
            scopes = data.getJWTClaimsSet().getStringListClaim(claimName);
        } catch (ParseException ex) {
            logger.debugString(() -> "unable to parse the claim " + claimName + " as string list. Parsing it as space delimited string");
        }

        if (scopes == null) {
            // A string claim is split on single spaces, so "read write" gives [read, write]; if
            // this claim is not a string either, the ParseException propagates to the caller.
            String scope = data.getJWTClaimsSet().getStringClaim(claimName);
            if (scope != null) {
                scopes = Arrays.asList(scope.split(" "));
            }
        }

        return scopes;
    }
}
