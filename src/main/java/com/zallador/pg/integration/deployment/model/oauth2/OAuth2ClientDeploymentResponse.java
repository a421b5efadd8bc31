/*
 * Deployment response for an OAuth2 client, adding to the inherited update response a collection
 * of access token request URIs, stored by reference without copying or null checks.
 */
package com.zallador.pg.integration.deployment.model.oauth2;

import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateResponse;

import java.util.Collection;

public class OAuth2ClientDeploymentResponse extends ConsumerApplicationUpdateResponse
{

    protected Collection<String> accessTokenRequestUri;

    public Collection<String> getAccessTokenRequestUri() {
        return accessTokenRequestUri;
    }

    public void setAccessTokenRequestUri(Collection<String> accessTokenRequestUri) {
        this.accessTokenRequestUri = accessTokenRequestUri;
    }
}
