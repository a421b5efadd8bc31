package com.zallador.pg.integration.deployment.model.oauth2;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Result of registering an OAuth2 client: name, secret, scope, optional refresh interval, token
 * request URIs and a status message. Fields stay null until set.
 */
public class OAuth2ClientRegistrationOutput
{


    /* *************************************** */
    /* *** Instance Variables **************** */
    /* *************************************** */


    //
    // Given a BindingTemplate (service) in the UDDI registry, this string
    // will be the ID (name) that we would like to use to register this
    // OAuth2 token against.
    //
    protected String clientName;


    // We have a secret key that we will keep (or at least our registry will)
    //
    protected String clientSecret;


    //
    // if a token life is relevant, this will contain the number of
    // seconds the token will persist, otherwise it is null
    //
    protected Integer tokenRefreshInterval;
    protected String oauthScope;

    //
    // most of the time there will be only one access token request URI
    // we will maintain a collection of them though to simplify multiple
    // bindingTemplates using the same OAuth servers
    //
    protected Collection<String> accessTokenRequestUri;


    // a status message with any descriptive information
    protected String statusMessage;



    /* *************************************** */
    /* *** Public Methods ******************** */
    /* *************************************** */


    public String getOauthScope() {
        return oauthScope;
    }

    public void setOauthScope(String oauthScope) {
        this.oauthScope = oauthScope;
    }

    /**
     * An OAuth Token needs a name, which we store internally as its
     * clientName
     */
    public String getClientName() {
        return clientName;
    }
    public void setClientName(String clientName) {
        this.clientName = clientName;
    }


    /**
     * An OAuth COnsumer will always have a secret key
     */
    public String getClientSecret() {
        return clientSecret;
    }
    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }


    /**
     * If there is a value for this, we have an OAuth life that ticks over
     * over time (in seconds)
     */
    public Integer getTokenRefreshInterval() {
        return tokenRefreshInterval;
    }
    /**
     * Null means the token has no timed life; otherwise a count of seconds, for example 3600 for
     * one hour.
     */
    public void setTokenRefreshInterval(Integer tokenRefreshInterval) {
        this.tokenRefreshInterval = tokenRefreshInterval;
    }


    /**
     * There must always be at least one URI on the bindingTemplate
     *  leading to the access token request, there may be many
     */
    public Collection<String> getAccessTokenRequestUri() {
        return accessTokenRequestUri;
    }
    public void setAccessTokenRequestUri(Collection<String> accessTokenRequestUri) {
        this.accessTokenRequestUri = accessTokenRequestUri;
    }



    //
    // convenience method
    //
    public void addAccessTokenURI(String accessTokenURI)
    {
        // The collection is created on first add, so callers need not set one first; a collection
        // given to the setter must support add.
        if (accessTokenRequestUri == null)
            accessTokenRequestUri = new ArrayList<String>();

        // No duplicate or null check, so the same URI can be added twice.
        accessTokenRequestUri.add(accessTokenURI);
    }


    /**
     * If there is a status message, add it
     */
    public String getStatusMessage() {
        return statusMessage;
    }
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }


}
