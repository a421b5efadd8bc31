/*
 * Shared base for OpenID Connect strategies. It checks JWTs through a JWTAuthStrategy that each
 * subclass supplies, then applies scope rules on top. authenticate takes the delegate's verdict,
 * reads scopes from the scp or scope claim and the user from uid, and withdraws success when
 * scopes are missing or the scopeMatcher rejects them for the request URI. The nested builder adds
 * audience, an issuer supplier and an audience matcher to the scoped base builder; subclasses read
 * these fields when they construct their delegates.
 */
package com.zallador.apigateway.core.security.openid;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.security.AudienceMatcher;
import com.zallador.apigateway.core.security.jwt.JWTAuthStrategy;
import com.zallador.apigateway.core.security.oauth2.ScopedBaseStrategy;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * OpenId Connect Strategy.
 */
public abstract class OpenIDConnectAuthStrategy<T extends OpenIDConnectAuthStrategy<T>>
        extends ScopedBaseStrategy<JWT, T> { //NOPMD
    protected final JWTAuthStrategy jwtAuthStrategy;
    private final String audience;

    public OpenIDConnectAuthStrategy(
            AuthStrategy.Type type, String strategyId, String name, String description,
            String authServer, String clientId, String audience, DynamicClientRegistrationConfig dcrConfig,
            JWTAuthStrategy jwtAuthStrategy, ClientRegistration clientRegistration,
            BiFunction<String[], String, Boolean> scopeMatcher, OpenIDConnectAuthBuilder<?, T> builder) {
        super(type, strategyId, name, description, authServer, clientId, dcrConfig, clientRegistration, scopeMatcher,
                builder);
        // Every token decision in isApplicable and authenticate goes through this delegate.
        this.jwtAuthStrategy = jwtAuthStrategy;
        this.audience = audience;

    }

    @Override
    public String getAuthServerAlias() {
        return authServerAlias;
    }

    @Override
    public DynamicClientRegistrationConfig getDcrConfig() {
        return dcrConfig;
    }

    @Override
    public ClientRegistration getClientRegistration() {
        return clientRegistration;
    }

    public JWTAuthStrategy getJwtAuthStrategy() {
        return jwtAuthStrategy;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    /**
     * JsonIgnore keeps this out of serialized JSON; callers learn from it that tokens must be JWT
     * instances.
     */
    @JsonIgnore
    public Class<JWT> getTokenTypeClass() {
        return JWT.class;
    }

    @JsonIgnore @Override
    public boolean isApplicable(JWT data) {
        // Applicability is decided only by the delegate, with no extra checks at this level.
        if (jwtAuthStrategy.isApplicable(data)) {
            return true;
        }
        return false;
    }

    @Override
    public AuthStrategyResponse authenticate(JWT data, IdentityContext identity) {
        try {
            AuthStrategyResponse res = jwtAuthStrategy.authenticate(data, identity);
            // A scp string-list claim takes priority, and the space-separated scope claim is read
            // only when scp is absent; e.g. "read write" becomes [read, write]. The split is on a
            // single space, so a double space produces an empty entry.
            List<String> scopes = data.getJWTClaimsSet().getStringListClaim("scp");
            if (scopes == null) {
                String scope = data.getJWTClaimsSet().getStringClaim("scope");
                if (scope != null) {
                    scopes = Arrays.asList(scope.split(" "));
                }
            }
            // A missing uid claim leaves the user id null in the response.
            String userId = data.getJWTClaimsSet().getStringClaim("uid");
            // This block can only turn a success into a failure, never the reverse. Missing scopes
            // count as a failure just like a rejection by scopeMatcher, which receives the scopes
            // as an array and the URI taken from the identity.
            if (res.isAuthenticated() &&
                (scopes == null || !scopeMatcher.apply(scopes.toArray(new String[0]), getRequestUri(identity)))) {
                // check if all scope checked are within the provided scopes
                res = new AuthStrategyResponse.ResponseBuilder(res).withIsAuthenticated(false).build();
            }

            // Client id, scopes and user id are added on every path that does not throw, whether
            // or not authentication succeeded.
            return new AuthStrategyResponse.ResponseBuilder(res)
                    .withClientId(clientId)
                    .withScopes(scopes)
                    .withUserId(userId)
                    .build();
        } catch (ParseException e) {
            // When a claim cannot be parsed, the response carries only the client id, with no
            // scopes or user id.
            e.printStackTrace();
            return new AuthStrategyResponse.ResponseBuilder().withClientId(clientId).build();
        }

    }

    /**
     * The self-referencing type parameter lets the with methods return the concrete builder
     * through getThis, so chained calls keep the subclass type.
     */
    public abstract static class OpenIDConnectAuthBuilder<T extends OpenIDConnectAuthBuilder<T,K>, K extends OpenIDConnectAuthStrategy<K>>
            extends ScopedBaseStrategy.ScopedBaseStrategyBuilder<JWT, K, T> {
        protected String audience;
        protected Supplier<String> issuerSupplier;
        protected AudienceMatcher audienceMatcher;

        @Override
        public void copyAttributes(T from) {
            super.copyAttributes(from);
            // Subclass newInstance methods rely on this for the shared fields and then copy their
            // own extra fields afterwards.
            audience = from.audience;
        }

        public T withAudience(String audience) {
            this.audience = audience;
            return getThis();
        }

        public T withIssuerSupplier(Supplier<String> issuerSupplier) {
            this.issuerSupplier = issuerSupplier;
            return getThis();
        }

        public T withAudienceMatcher(AudienceMatcher audienceMatcher) {
            this.audienceMatcher = audienceMatcher;
            return getThis();
        }

    }
}
