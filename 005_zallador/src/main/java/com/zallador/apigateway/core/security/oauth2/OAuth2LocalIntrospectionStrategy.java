/*
 * Base for OAuth2 strategies that validate a parsed JWT locally instead of asking a remote server.
 * A wrapped JWTAuthStrategy, supplied by the subclass constructor, decides applicability and does
 * the first authentication pass. This class then reads the scopes and user id from the token's
 * claims and enforces scope matching against the request URI. The self-referencing type parameter
 * lets subclass builders return their own type from chained calls. The nested builder adds
 * audience, issuer supplier and audience matcher, which subclasses pass into their embedded JWT
 * strategy when they build it.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.security.AudienceMatcher;
import com.zallador.apigateway.core.security.jwt.JWTAuthStrategy;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public class OAuth2LocalIntrospectionStrategy<T extends OAuth2LocalIntrospectionStrategy<T>> extends ScopedBaseStrategy<JWT, T> 
{
   private static final PGLoggingResources LOG_RES = new PGLoggingResources(OAuth2LocalIntrospectionStrategy.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
   private static final PGLogger logger = LOG_RES.logger();
    
    /**
     * Set only by the constructor; both isApplicable and authenticate delegate to it first.
     */
    protected JWTAuthStrategy jwtAuthStrategy;

    public OAuth2LocalIntrospectionStrategy(AuthStrategy.Type type, String id, String name, String description, String authServerAlias, String clientId, JWTAuthStrategy jwtAuthStrategy, DynamicClientRegistrationConfig dcrConfig, 
                        ClientRegistration clientRegistration, BiFunction<String[], String, Boolean> scopeMatcher, LocalIntrospectionOAuth2Builder<?, T> builder) {
            super(type, id, name, description, authServerAlias, clientId, dcrConfig, clientRegistration, scopeMatcher, builder);
            this.jwtAuthStrategy = jwtAuthStrategy;
    }

    public JWTAuthStrategy getJwtAuthStrategy() {
        return jwtAuthStrategy;
    }
    
    /**
     * Excluded from JSON; tells callers this strategy expects a parsed JWT rather than a raw
     * string.
     */
    @JsonIgnore
    public Class<JWT> getTokenTypeClass() {
        return JWT.class;
    }

    /**
     * The result is exactly the wrapped strategy's answer for the same token.
     */
    @Override
    public boolean isApplicable(JWT data) {
        //If JWT is not aplicable return
        if(!jwtAuthStrategy.isApplicable(data)) {
            return false;
        }
        return true;
    }

    @Override
    public AuthStrategyResponse authenticate(JWT data, IdentityContext identity) {
         try {
            // The delegate's verdict comes first; the scope check below can only turn an
            // authenticated result into a failure, never the reverse.
            AuthStrategyResponse res = jwtAuthStrategy.authenticate(data, identity);
            // A "scp" list claim wins; only when it is absent is a space-separated "scope" claim
            // used, so "read write" becomes ["read", "write"].
            List<String> scopes = data.getJWTClaimsSet().getStringListClaim("scp");
            if(scopes == null) {
                String scope = data.getJWTClaimsSet().getStringClaim("scope");
                if(scope != null) {
                    scopes = Arrays.asList(scope.split(" "));
                }
            }
            // May be null when the token has no "uid" claim; it is passed into the response
            // unchanged.
            String userId = data.getJWTClaimsSet().getStringClaim("uid");
            if(res.isAuthenticated())  {
                // A token with neither scope claim fails here. Otherwise scopeMatcher receives the
                // scope array and the request URI taken from the identity context.
                if(scopes == null || !scopeMatcher.apply(scopes.toArray(new String[0]), getRequestUri(identity))) {
                    logger.debugString("Scope matching failed");
                    res = new AuthStrategyResponse.ResponseBuilder(res)
                            .withIsAuthenticated(false).build();
                }
            }
            // Every response from the normal path carries this strategy's clientId plus the
            // extracted scopes and user id, whether or not authentication succeeded.
            return new AuthStrategyResponse.ResponseBuilder(res)
                    .withClientId(clientId)
                    .withScopes(scopes)
                    .withUserId(userId).build();
        } catch (ParseException e) {
            // Nimbus throws ParseException when the claims cannot be read or a claim has the wrong
            // type. The result is then a plain failure with only the clientId, and no scopes or
            // user id.
            logger.debugString("Unable to parse JWT " + e.getMessage());
            return new AuthStrategyResponse.ResponseBuilder()
                    .withIsAuthenticated(false).withClientId(clientId).build();
        } 
    }
    
    /**
     * T is the concrete builder returned by the chained setters, and K is the strategy it builds.
     */
    public static abstract class LocalIntrospectionOAuth2Builder<T extends LocalIntrospectionOAuth2Builder<T, K>, K extends OAuth2LocalIntrospectionStrategy<K>> extends ScopedBaseStrategyBuilder<JWT, K, T> {

            protected String audience;
            protected Supplier<String> issuerSupplier;
            protected AudienceMatcher audienceMatcher;
            
            public LocalIntrospectionOAuth2Builder(){
            }
            
            /**
             * Only forwards to the superclass; audience, issuerSupplier and audienceMatcher are
             * not set by this constructor.
             */
            public LocalIntrospectionOAuth2Builder(K obj) {
                super(obj);
            }

            @Override
            public void copyAttributes(T from) {
                super.copyAttributes(from);
                this.audience = from.audience;
                this.issuerSupplier = from.issuerSupplier;
                this.audienceMatcher = from.audienceMatcher;
            }
            
            public T withAudience(String audience) {
                this.audience = audience;
                return getThis();
            }

            public T withAudienceMatcher(AudienceMatcher audienceMatcher) {
                this.audienceMatcher = audienceMatcher;
                return getThis();
            }

            public T withIssuerSupplier(Supplier<String> issuerSupplier) {
                this.issuerSupplier = issuerSupplier;
                return getThis();
            }

        }
    
}
