/*
 * Carries the details for deploying an OAuth2 client, extending the shared consumer-application
 * update input with client identity, secret, access token, scope, redirect URIs, retry limit and
 * refresh interval. Each accessor reads or writes its field directly with no checks, so any value,
 * including null, is stored as given.
 */
package com.zallador.pg.integration.deployment.model.oauth2;

import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateInput;

import java.util.List;

public class OAuth2ClientDeploymentInput extends ConsumerApplicationUpdateInput
{


    /* *************************************** */
    /* *** Instance Variables **************** */
    /* *************************************** */


    protected String clientName;
    /**
     * Kept as text; nothing in this class parses it as a number.
     */
    protected String accessTokenRetryLimit;
    /**
     * The setter stores the caller's list itself, not a copy, so later changes to that list show
     * through the getter.
     */
    protected List<String> redirectUriList;
    protected String clientId;
    protected String clientSecret;
    /**
     * Shared by both accessor pairs, getAccessToken/setAccessToken and
     * getOauth2AccessToken/setOauth2AccessToken, so either pair reads and writes the same value.
     */
    protected String oauth2AccessToken;
    // string with name of service
    protected String serviceName;
    protected String oauthScope;

    /**
     * Boxed, so it may be null; unboxing a null result into an int throws NullPointerException.
     */
    protected Integer tokenRefreshInterval;

    /* *************************************** */
    /* *** Public Methods ******************** */
    /* *************************************** */

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String client) {
        clientId = client;
    }

    public String getAccessToken() { return oauth2AccessToken; }
    public void setAccessToken(String accessToken) {oauth2AccessToken = accessToken; }

    public String getServiceName() { return serviceName; }

    public void setServiceName(String name) { serviceName = name; }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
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

    public List<String> getRedirectUriList() {
        return redirectUriList;
    }

    public void setRedirectUriList(List<String> redirectUriList) {
        this.redirectUriList = redirectUriList;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getOauth2AccessToken() {
        return oauth2AccessToken;
    }

    public void setOauth2AccessToken(String oauth2AccessToken) {
        this.oauth2AccessToken = oauth2AccessToken;
    }

    public String getOauthScope() {
        return oauthScope;
    }

    public void setOauthScope(String oauthScope) {
        this.oauthScope = oauthScope;
    }
}
