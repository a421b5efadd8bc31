package com.zallador.pg.integration.deployment.model.oauth2;

import java.util.List;

/**
 * Request to register an OAuth2 client with the authorization server: its key (the name it is
 * registered under), client name, id and secret, the scope, the redirect URIs, the token refresh
 * interval and the limit of access token retries. Fields stay null until set.
 */
public class OAuth2ClientRegistrationInput
{
    protected String key;
    protected String clientName;
    protected String clientId;
    protected String clientSecret;
    protected String oauthScope;
    protected List<String> redirectUriList;

    //
    // if a token life is relevant, this will contain the number of
    // seconds the token will persist, otherwise it is null
    //
    protected Integer tokenRefreshInterval;
    protected String accessTokenRetryLimit;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getOauthScope() {
        return oauthScope;
    }

    public void setOauthScope(String oauthScope) {
        this.oauthScope = oauthScope;
    }

    public List<String> getRedirectUriList() {
        return redirectUriList;
    }

    public void setRedirectUriList(List<String> redirectUriList) {
        this.redirectUriList = redirectUriList;
    }

    public Integer getTokenRefreshInterval() {
        return tokenRefreshInterval;
    }

    public void setTokenRefreshInterval(Integer tokenRefreshInterval) {
        this.tokenRefreshInterval = tokenRefreshInterval;
    }

    public String getAccessTokenRetryLimit() {
        return accessTokenRetryLimit;
    }

    public void setAccessTokenRetryLimit(String accessTokenRetryLimit) {
        this.accessTokenRetryLimit = accessTokenRetryLimit;
    }
}
