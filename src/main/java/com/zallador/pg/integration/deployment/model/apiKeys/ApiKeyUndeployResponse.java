package com.zallador.pg.integration.deployment.model.apiKeys;

import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveResponse;

/**
 * Output object for <code>ApiKeys</code> (UUDI4G removal), an instance of this
 * class is returned from a call. Since there is no additional data returned
 * it is just an empty shell.
 */
public class ApiKeyUndeployResponse extends ConsumerApplicationRemoveResponse
{

}
