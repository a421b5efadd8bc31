package com.zallador.apigateway.api.model.alias;

/**
 * An alias for an OAuth2 authorization server run by a third party.
 */
public class ThirdPartyOAuth2Alias extends Alias {
}
