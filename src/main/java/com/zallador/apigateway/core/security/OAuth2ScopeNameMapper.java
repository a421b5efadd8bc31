/*
 * Indexes a GatewayScope under the names of its required auth scopes, collected into a set so that
 * a repeated name appears once; a null scope or a null list gives an empty set.
 */
package com.zallador.apigateway.core.security;

import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.solution.GatewayScope;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

public class OAuth2ScopeNameMapper implements Mapper<GatewayScope> {

    @Override
    public Collection<String> index(GatewayScope value) {
        if(value != null && value.getRequiredAuthScopes() != null) {
            return value.getRequiredAuthScopes().stream().map(requiredScope -> requiredScope.getScopeName()).collect(Collectors.toSet());
        } else {
            return Collections.emptySet();
        }
    }

}
