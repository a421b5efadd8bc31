/*
 * Deployment result for API keys, adding nothing to the inherited consumer-application update
 * response.
 */
package com.zallador.pg.integration.deployment.model.apiKeys;

import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateResponse;

public class ApiKeysDeployResponse extends ConsumerApplicationUpdateResponse
{



}
