/*
 * Validates an opaque OAuth2 access token in one of two ways. When no earlier authentication
 * strategy result is attached, the token is checked through the oAuth2Manager bean. Its
 * introspection claims, scopes, resource owner and client id are then read, and the scopes are
 * matched against the supplier and identity contexts. When an earlier result exists, that result's
 * claims and identity fields are reused and only an audience check is added, which can turn an
 * authenticated result into an unauthenticated one.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.zallador.apigateway.api.model.application.OAuth2AccessToken;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.core.security.TokenValidator;
import com.zallador.apigateway.core.security.jwt.JWTRSTokenValidator;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;

import java.util.List;

public class ISOAuth2TokenValidator  implements TokenValidator<OAuth2ValidationResponse, OpaqueOAuth2AccessToken, String> {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
            .getLoggingProvider().getLoggingResources(ISOAuth2TokenValidator.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
    private static final ILogger logger = LOG_RES.logger();


    @Override
    public OAuth2ValidationResponse validate(OpaqueOAuth2AccessToken accessToken) {
        if(accessToken.getPrevAuthStrategyResponse()==null) {
            IOAuth2Manager oAuth2Manager = (IOAuth2Manager) BeanConfigUtil.getInstance().getBean("oAuth2Manager");
            // The token is validated as an OAuth2AccessToken built from the raw token, the request
            // URI taken from the identity context, and the auth server alias.
            if(oAuth2Manager.validateAccessToken(new OAuth2AccessToken(accessToken.getAccessToken(), OAuth2TokenValidator.getRequestUri(accessToken.getIdentityContext()),
                    accessToken.getAuthServerAlias()))){
                logger.traceString("Token is successfully introspected, matching scope");
                String acToken=accessToken.getAccessToken();
                // The introspection response is read only after validateAccessToken has succeeded,
                // and supplies the claims from which the scopes are extracted.
                ClaimsSet claimsSet=oAuth2Manager.getIntrospectionResponse(acToken);
                List<String> tokenScopes = OAuth2TokenValidator.getScopes(claimsSet);
                boolean validScope= OAuth2JWTTokenValidator.matchScope(tokenScopes,accessToken.getSupplierContext(),accessToken.getIdentityContext(),accessToken.getAuthServerAlias());
                // The authenticated flag here is the scope-match result, not the introspection
                // result, so a valid token with unmatched scopes is reported as not authenticated.
                // The user id and audience stay null on this path.
                return new OAuth2ValidationResponse(claimsSet,acToken,tokenScopes,
                        oAuth2Manager.getResourceOwner(acToken),oAuth2Manager.getClientId(acToken),validScope,null,null);
            }
            else
            {
                logger.traceString("Token introspection failed!");
                // A failed introspection gives a response with every field null and authenticated
                // false.
                return new OAuth2ValidationResponse(null,null,null,null,null,false,null,null);
            }

        }
        else
        {
            AuthStrategyResponse previous = accessToken.getPrevAuthStrategyResponse();
            ClaimsSet claimsSet = previous.getClaimsSet();
            // Audience stays null unless the audience check below runs, and it is returned as is
            // in the response.
            String audience=null;
            if(claimsSet!=null) {
                List<String> tokenAudiences = OAuth2TokenValidator.getAudience(claimsSet);
                List<String> tokenScopes = OAuth2TokenValidator.getScopes(claimsSet);

                // The audience check runs only when the claims hold at least one audience. Its
                // match is then required in addition to the previous authentication outcome.
                if (CollectionUtils.neitherNullNorEmpty(tokenAudiences)) {
                    // A null result from matchAPIAudience counts as no match and forces
                    // authenticated to false, even if the previous strategy succeeded.
                    audience = JWTRSTokenValidator.matchAPIAudience(tokenAudiences, tokenScopes, accessToken.getIdentityContext(), accessToken.getSupplierContext(), accessToken.getAudience(), accessToken.getAuthServerAlias());
                    return new OAuth2ValidationResponse(claimsSet, previous.getIncomingToken(), previous.getScopes(),
                            previous.getUserName(), previous.getClientId(), previous.isAuthenticated() && audience != null, previous.getUserId(), audience);
                }
            }
            // Reached when there are no claims, or the claims carry no audience. For example,
            // claims with an empty audience list pass the previous isAuthenticated value through
            // unchanged, with a null audience.
            return new OAuth2ValidationResponse(claimsSet, previous.getIncomingToken(), previous.getScopes(),
                    previous.getUserName(), previous.getClientId(), previous.isAuthenticated(), previous.getUserId(), audience);
        }
    }


}
