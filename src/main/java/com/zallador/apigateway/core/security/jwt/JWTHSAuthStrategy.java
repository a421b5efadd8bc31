/*
 * Auth strategy for JWTs signed with an HMAC algorithm: it claims tokens whose algorithm starts
 * with HS and whose issuer matches the configured auth server, then verifies them with a validator
 * that receives the shared secret through a JWTHSAccessToken. The secret lives in a GatewaySecret
 * masked under the handle jwt-hsa- plus the id, and the create, update and delete hooks write or
 * remove it in a SecretsStore under that same handle. Jackson builds instances through the nested
 * Builder.
 */
package com.zallador.apigateway.core.security.jwt;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.NonGatewayEntitySupplierType;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.GatewaySecret;
import com.zallador.apigateway.api.model.MaskableEntity;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.security.TokenValidator;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.text.ParseException;

import org.apache.axiom.om.util.Base64;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = JWTHSAuthStrategy.Builder.class)
public class JWTHSAuthStrategy extends JWTAuthStrategy<JWTHSAuthStrategy> {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(JWTAuthStrategy.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

    private static final ILogger logger = LOG_RES.logger();

    private final GatewaySecret secret;

    /**
     * Setting the mask here ties the secret's masked form to the same handle that saveSecrets and
     * cleanSecrets use.
     */
    public JWTHSAuthStrategy(String id, String name, String description, String authServer, String audience,
            GatewaySecret secret, SupplierContext supplierContext,
            TokenValidator<? extends JWTValidationResponse, ? super JWTAccessToken, JWT> tokenValidator) {
        super(AuthStrategy.Type.JWT_HSA, id, name, description, authServer, audience, supplierContext, tokenValidator);
        this.secret = secret;
        if (this.secret != null)
            this.secret.setMaskable(getSecretMask());
    }

    @JsonIgnore
    private MaskableEntity.Maskable getSecretMask() {
        return () -> new MaskableEntity.Maskable.MaskHandle("jwt-hsa-" + id);
    }

    public GatewaySecret getSecret() {
        return secret;
    }

    /**
     * Both checks must pass: a token with alg HS256 and an iss equal to getIssuer() is applicable,
     * while RS256, a missing or differing issuer, or a claims parse failure yields false.
     */
    @Override
    public boolean isApplicable(JWT data) {

        try {
            if (data.getHeader().getAlgorithm() == null || data.getJWTClaimsSet().getIssuer() == null)
                return false;

            if (!data.getHeader().getAlgorithm().getName().startsWith("HS")
                    || !data.getJWTClaimsSet().getIssuer().equals(getIssuer()))
                return false;
        } catch (ParseException e) {
            logger.debugString(() -> "Exception while parsing JWT " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Replaces any validator given at construction with the one the new context supplies for
     * JWT_HS_VALIDATOR.
     */
    @Override
    public void setSupplierContext(SupplierContext supplierContext) {
        this.supplierContext = supplierContext;
        this.tokenValidator = supplierContext
                .getSupplier(NonGatewayEntitySupplierType.JWT_HS_VALIDATOR, TokenValidator.class).apply(null);
    }

    /**
     * The secret text and configured audience travel inside the access token, and the validator's
     * response is then mapped by buildResponse.
     */
    @Override
    public AuthStrategyResponse authenticate(JWT jwt, IdentityContext app) {
        JWTValidationResponse jwtValidationResponse = tokenValidator.validate(new JWTHSAccessToken(app, supplierContext,
                jwt, authServerAlias, secret.getSecret(), this.getAudience()));

        return buildResponse(jwtValidationResponse);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder
    public static class Builder extends JWTAuthStrategy.JWTAuthStrategyBuilder<Builder, JWTHSAuthStrategy> {

        private GatewaySecret secret;

        public Builder() {
            super();
        }

        public Builder(JWTHSAuthStrategy jwthsAuthStrategy) {
            super(jwthsAuthStrategy);
            this.secret = jwthsAuthStrategy.secret;
        }

        @Override
        public Builder getThis() {
            return this;
        }

        /**
         * copyAttributes does not carry the secret, so it is copied here explicitly.
         */
        @Override
        public Builder newInstance() {
            Builder builder = new Builder();
            builder.copyAttributes(this);
            builder.secret = secret;
            return builder;
        }

        public Builder withSecret(GatewaySecret clientSecret) {
            this.secret = clientSecret;
            return this;
        }

        /**
         * Generates an id when none is set and looks up the HS validator when none was given; if
         * neither a validator nor a supplier context is present, the strategy is built with a null
         * validator.
         */
        @Override
        public JWTHSAuthStrategy build() {
            if (id == null || id.isEmpty())
                withId(PGUuidStringGenerator.generate());
            if (tokenValidator == null && supplierContext != null)
                this.tokenValidator = supplierContext
                        .getSupplier(NonGatewayEntitySupplierType.JWT_HS_VALIDATOR, TokenValidator.class).apply(null);
            return new JWTHSAuthStrategy(id, name, description, authServerAlias, audience, secret, supplierContext,
                    tokenValidator);
        }
    }

    /**
     * Writes the secret's unmasked view into the store under the strategy's handle.
     */
    @Override
    public JWTHSAuthStrategy onCreate(SecretsStore secretsStore) {
        saveSecrets(secretsStore.getWriter(), secret.getXRAYView());

        return this;
    }

    @Override
    public void onDelete(SecretsStore secretsStore) {
        cleanSecrets(secretsStore.getCleaner());
    }

    /**
     * An update whose secret view still equals the literal placeholder leaves the stored secret as
     * it was; any other value is written over it.
     */
    @Override
    public JWTHSAuthStrategy onUpdate(AuthStrategy oldObject, SecretsStore secretsStore) {

        // update secrets
        if (!"********************************".equals(secret.getXRAYView())) {
            saveSecrets(secretsStore.getWriter(), secret.getXRAYView());
        }

        return this;
    }

    @Override
    public JWTHSAuthStrategy onLoad(SecretsStore secretsStore) {
        return this;
    }

    /**
     * Only valid Base64 values are stored, and they are decoded to UTF-8 text first, so the store
     * holds the decoded secret rather than the encoded form; a null writer or a null or non-Base64
     * value stores nothing.
     */
    private void saveSecrets(SecretsStore.Writer secretsStoreWriter, String secret) {
        // client secrets
        if (secretsStoreWriter == null) {
            return;
        }
        if (secret != null && Base64.isValidBase64Encoding(secret)) {
            String secretHandle = "jwt-hsa-" + getId();
            String originalSecret = null;
            // Decode failures are printed and swallowed. Store failures are rethrown, so onCreate
            // and onUpdate fail instead of returning normally.
            try {
                originalSecret = new String(java.util.Base64.getDecoder()
                        .decode(secret), "UTF-8");
                secretsStoreWriter.storeSecret(originalSecret, secretHandle);
            } catch (Exception e) {
                // A non-null decoded value means decoding succeeded and the store call was what
                // failed.
                if (originalSecret != null)
                    throw new IllegalStateException("Could not store secret under handle " + secretHandle, e);
                e.printStackTrace();
            }

        }
    }
    /**
     * Removes the entry under the same handle saveSecrets writes to; a null cleaner does nothing.
     */
    private void cleanSecrets(SecretsStore.Cleaner secretStoreCleaner) {
        if (secretStoreCleaner == null) {
            return;
        }
        secretStoreCleaner.removeSecret("jwt-hsa-" + getId());
    }
}
