/*
 * Removal response for an OAuth2 client, adding nothing to the inherited remove response.
 */
package com.zallador.pg.integration.deployment.model.oauth2;

import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveResponse;

public class OAuth2ClientUndeploymentResponse extends ConsumerApplicationRemoveResponse
{


}
