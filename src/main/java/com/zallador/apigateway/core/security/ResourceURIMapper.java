/*
 * Indexes a GatewayScope under the values of the OAuth2 scopes that its API scope names refer to.
 * Each name is resolved through a function given at construction or, by default, through the
 * oauth2ScopeManager bean, and the values from every name are merged into one set.
 */
package com.zallador.apigateway.core.security;

import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.oauth2.OAuth2Scope;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.security.IOAuth2ScopeManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.function.Function;

public class ResourceURIMapper implements Mapper<GatewayScope> {

    private final Function<String, OAuth2Scope> oAuth2ScopeSupplier;

    public ResourceURIMapper(Function<String, OAuth2Scope> oAuth2ScopeSupplier) {
        // Passing null selects the default bean lookup, so callers do not have to supply a
        // function.
        this.oAuth2ScopeSupplier = (oAuth2ScopeSupplier != null) ? oAuth2ScopeSupplier : getOAuth2ScopeSupplier();
    }

    public static Function<String, OAuth2Scope> getOAuth2ScopeSupplier() {
        return (apiScope) -> {
            IOAuth2ScopeManager scopeManager = (IOAuth2ScopeManager) ConfigProvider.getInstance().getBeanProvider()
                                                                             .getBean("oauth2ScopeManager");
            return scopeManager.getScope(apiScope);
        };
    }

    @Override
    public Collection<String> index(GatewayScope value) {
        Collection<String> scopeValues = new HashSet<>();

        for (String apiScope : value.getApiScopes()) {
            OAuth2Scope oauth2Scope = oAuth2ScopeSupplier.apply(apiScope);

            // Names with no matching OAuth2 scope are skipped; for example, scopes with values
            // {x,y} and {y,z} give {x,y,z}.
            if (oauth2Scope != null) {
                scopeValues.addAll(oauth2Scope.getValues());
            }
        }


        return scopeValues;
    }

}
