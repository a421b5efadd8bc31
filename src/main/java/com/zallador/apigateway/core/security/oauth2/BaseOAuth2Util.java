/*
 * Turns a gateway API and its declared scopes into OAuth2Scope entries whose values are regular
 * expressions built from operation, API name, version and resource path. Each declared scope is
 * resolved through the API manager into resources, and each resource yields one entry carrying the
 * URI patterns of its references. A catch-all default entry keyed by the API id is appended last.
 * The private helpers build the patterns, the display names and a shortened description, and hold
 * no state.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.Scope;
import com.zallador.apigateway.api.model.oauth2.OAuth2Scope;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.scope.ScopeInformation;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public final class BaseOAuth2Util {

    public static Stream<OAuth2Scope> streamOAuth2Scopes(final GatewayAPI api, final IAPIManager apiManager) {
        // A null API yields nothing, not even the default scope.
        if (api == null) {
            return Stream.empty();
        }

        final OAuth2Scope defaultScope = getDefaultScope(api);
        Stream<OAuth2Scope> apiScopeScopes = Stream.empty();
        final List<Scope> scopes = api.getScopes();
        // With no declared scopes only the default entry is returned.
        if (scopes != null) {
            // Each declared scope name is looked up through the API manager, which may return
            // several resources; null resources are dropped before mapping.
            apiScopeScopes = scopes.stream()
                .flatMap(scope -> apiManager.getScopesForAPI(api, scope.getName()).stream())
                .filter(Objects::nonNull)
                .map(resource -> {
                    final String oAuth2ScopeName = resource.getScope().getoAuth2ScopeName();
                    final List<String> scopeUris = getScopeUris(resource.getReferences(), api);
                    final String desc = getScopeDescription(resource.getScope());
                    final String name = resource.getScope().getName();
                    // The display name is built from the description text, so it reads like
                    // "pets/v1 - read ( ... )", while the ApiScope keeps the bare name separately.
                    return new OAuth2Scope(oAuth2ScopeName, getScopeDisplayName(getScopeDescription(resource.getScope()),
                        api), scopeUris, new OAuth2Scope.ApiScope(name, desc, oAuth2ScopeName));
                });
        }

        // The default scope always comes after the per-resource scopes; the stream is lazy, so the
        // API manager is queried only when the result is consumed.
        return Stream.concat(apiScopeScopes, Stream.of(defaultScope));
    }

    private static String getScopeDisplayName(final String scopeName, final GatewayAPI api) {
        return api.getApiName() + "/" + api.getApiVersion() + " - " + scopeName;
    }

    private static OAuth2Scope getDefaultScope(final GatewayAPI api) {
        final String apiScopeUri = ".*/" + api.getApiName() + "/" + api.getApiVersion();
        return new OAuth2Scope(api.getId(), getScopeDisplayName(DEFAULT_SCOPE_DISPLAY_NAME, api),
            Arrays.asList(apiScopeUri), new OAuth2Scope.ApiScope(DEFAULT_SCOPE_DISPLAY_NAME, DEFAULT_SCOPE_DISPLAY_NAME,
            api.getId()));
    }

    private static List<String> getScopeUris(final List<ScopeInformation> scopeInfo, final GatewayAPI api) {
        final Stream<String> scopeUris = scopeInfo.stream()
            .flatMap(info -> {
                // Without listed operations the operation part becomes the wildcard ".*", giving
                // one pattern; otherwise there is one pattern per operation, so two operations
                // give two patterns.
                if (CollectionUtils.eitherNullOrEmpty(info.getSupportedOperations())) {
                    return Stream.of(getScopeUri(info, api, ".*"));
                } else {
                    return info.getSupportedOperations().stream().map(op -> getScopeUri(info, api, op));
                }
            });

        return scopeUris.collect(Collectors.toList());
    }

    private static String getScopeUri(final ScopeInformation info, final GatewayAPI api, final String op) {
        // Path-template braces are escaped for the regex, so "orders/{id}" becomes "orders/\{id\}"
        // and the braces match only literal braces in the request URI.
        String resourcePath = info.getResourcePath().replaceAll("\\{([^\\}]*)\\}", "\\\\{$1\\\\}");
        if (!resourcePath.startsWith("/")) {
            resourcePath = "/" + resourcePath;
        }

        resourcePath = resourcePath.replaceAll(":", ".");
        return op + "/" + api.getApiName() + "/" + api.getApiVersion() + resourcePath + "$";
    }

    private static String getScopeDescription(final Scope scope) {
        final StringBuilder builder = new StringBuilder();
        builder.append(scope.getName());
        if (!StringUtils.isBlank(scope.getDescription())) {
            builder.append(" ( ");
            // Descriptions longer than 100 characters are cut to their first 100 and marked with
            // "..."; a blank description leaves only the name.
            if (scope.getDescription().length() > SCOPE_DESCRIPTION_LIMIT) {
                builder.append(scope.getDescription().substring(0, SCOPE_DESCRIPTION_LIMIT));
                builder.append("...");
            } else {
                builder.append(scope.getDescription());
            }

            builder.append(" )");
        }

        return builder.toString();
    }

    private BaseOAuth2Util() {
    }

    public static final String DEFAULT_SCOPE_DISPLAY_NAME = "API Scope";
    public static final int SCOPE_DESCRIPTION_LIMIT = 100;
}
