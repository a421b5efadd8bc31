/*
 * Indexes a GatewayScope under each of its API scope names by returning whatever list getApiScopes
 * supplies, duplicates included; a null scope or a null list gives an empty list.
 */
package com.zallador.apigateway.core.security;

import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.solution.GatewayScope;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class OAuth2ScopeMapper implements Mapper<GatewayScope> {

    @Override
    public Collection<String> index(GatewayScope value) {
        if (value == null)
            return Collections.emptyList();

        List<String> apiScopes = value.getApiScopes();

        if (apiScopes == null)
            return Collections.emptyList();

        return apiScopes;
    }

}
