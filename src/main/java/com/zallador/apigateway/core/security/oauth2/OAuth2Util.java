/*
 * Turns a gateway API's scopes into OAuth2 scope records, and converts token lifetime and refresh
 * settings between their text and integer forms. streamOAuth2Scopes drives the scope path. It asks
 * the API manager for the resources bound to each API scope and gives each scope a generated
 * OAuth2 name when it has none. It then builds regex-style URI patterns and display texts, and
 * appends one default scope that covers the whole API. Generated names are written back into the
 * API's own scope list, and clearOAuth2ScopeNames resets them.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.Scope;
import com.zallador.apigateway.api.model.oauth2.OAuth2Scope;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.scope.ScopeInformation;
import com.zallador.pg.scope.ScopeResourceIndex;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public class OAuth2Util {

    public static final String DEFAULT_SCOPE_DISPLAY_NAME = "API Scope";
    /**
     * Number of description characters kept before "..." is appended in scope descriptions.
     */
    public static final int SCOPE_DESCRIPTION_LIMIT = 100;

    /**
     * Null or unparsable input gives 3600, and "NeverExpires" in any letter case gives -1. Any
     * other numeric text is returned as parsed, so "7200" yields 7200 and "-1" also yields -1.
     */
    public static int getExpirationInterval(String expirationInterval) {
        if (expirationInterval == null) {
            return 3600;
        }

        if ("NeverExpires".equalsIgnoreCase(expirationInterval)) {
            return -1;
        }

        try {
            return Integer.parseInt(expirationInterval);
        } catch (NumberFormatException ex) {
            return 3600;
        }
    }

    /**
     * Null or non-numeric input yields 0; "5" yields 5.
     */
    public static int getRefreshCount(String refreshCount) {
        if (refreshCount == null) {
            return 0;
        }

        try {
            return Integer.parseInt(refreshCount);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Reverses the -1 mapping of getExpirationInterval. Only the exact text "-1" is replaced; any
     * other value, null included, comes back unchanged.
     */
    public static String getExpirationIntervalString(String token_lifetime) {
        if ("-1".equals(token_lifetime)) {
            return "NeverExpires";
        }
        return token_lifetime;
    }


    /**
     * A null API or manager gives an empty stream, without even the default scope. The stream is
     * lazy, so the name generation inside map, and its write-back into the API, happens only as
     * the caller consumes it.
     */
    public static Stream<OAuth2Scope> streamOAuth2Scopes(GatewayAPI api, IAPIManager apiManager) {
        if (api == null || apiManager == null) {
            return Stream.empty();
        }

        OAuth2Scope defaultScope = getDefaultScope(api);

        Stream<OAuth2Scope> apiScopeScopes = Stream.empty();

        List<com.zallador.apigateway.api.model.Scope> scopes = api.getScopes();
        if (scopes != null) {
            apiScopeScopes =
                    scopes.stream()
                            .flatMap(
                                    scope ->
                                            apiManager
                                                    .getScopesForAPI(api.getId(), scope.getName())
                                                    .stream())
                            .filter(Objects::nonNull)
                            .map(
                                    resource -> {
                                        // Must run before the name is read below, since it fills
                                        // in a missing OAuth2 scope name; when the scope is not
                                        // found in the API's list, the name stays null.
                                        generateOAuth2ScopeName(resource, api);
                                        String oAuth2ScopeName =
                                                resource.getScope().getoAuth2ScopeName();
                                        List<String> scopeUris =
                                                getScopeUris(resource.getReferences(), api);
                                        String desc = getScopeDescription(resource.getScope());
                                        String name = resource.getScope().getName();
                                        return new OAuth2Scope(
                                                oAuth2ScopeName,
                                                getScopeDisplayName(desc, api),
                                                scopeUris,
                                                new OAuth2Scope.ApiScope(name, desc, oAuth2ScopeName));
                                    });
        }

        // The default scope always comes last, after all resource-bound scopes.
        return Stream.concat(apiScopeScopes, Stream.of(defaultScope));
    }

    /**
     * Example: name "read" with a 150-character description gives "read ( " plus its first 100
     * characters, "..." and " )"; a blank description gives just "read".
     */
    private static String getScopeDescription(com.zallador.apigateway.api.model.Scope scope) {
        StringBuilder builder = new StringBuilder();
        builder.append(scope.getName());

        if (!StringUtils.isBlank(scope.getDescription())) {
            builder.append(" ( ");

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

    private static OAuth2Scope getDefaultScope(GatewayAPI api) {
        String apiScopeUri = ".*/" + api.getApiName() + "/" + api.getApiVersion();
        String desc = getScopeDisplayName(DEFAULT_SCOPE_DISPLAY_NAME, api);
        return new OAuth2Scope(
                api.getId(),
                desc,
                Arrays.asList(apiScopeUri),
                new OAuth2Scope.ApiScope(DEFAULT_SCOPE_DISPLAY_NAME, desc, api.getId()));
    }

    /**
     * Matching uses indexOf, so it relies on Scope equality. The same generated name is set on the
     * resource's scope and on the matching entry in the API, so both agree.
     */
    private static void generateOAuth2ScopeName(ScopeResourceIndex resource, GatewayAPI api) {
        if (resource.getScope().getoAuth2ScopeName() == null) {
            List<Scope> apiScopes = api.getScopes();
            if (apiScopes == null) {
                return;
            }

            int index = apiScopes.indexOf(resource.getScope());
            if (index != -1) {
                resource.getScope().setoAuth2ScopeName(PGUuidStringGenerator.generate());
                apiScopes.get(index).setoAuth2ScopeName(resource.getScope().getoAuth2ScopeName());
            }
        }
    }

    /**
     * Each reference yields one URI per supported operation, or a single ".*" operation URI when
     * it lists none; operations GET and POST give two URIs.
     */
    private static List<String> getScopeUris(List<ScopeInformation> scopeInfo, GatewayAPI api) {
        Stream<String> scopeUris =
                scopeInfo.stream()
                        .flatMap(
                                info -> {
                                    if (CollectionUtils.eitherNullOrEmpty(
                                            info.getSupportedOperations())) {
                                        return Stream.of(getScopeUri(info, api, ".*"));
                                    } else {
                                        return info.getSupportedOperations().stream()
                                                .map(op -> getScopeUri(info, api, op));
                                    }
                                });
        return scopeUris.collect(Collectors.toList());
    }

    /**
     * Example: API "orders", version "1" and scope text "read" give "orders/1 - read".
     */
    private static String getScopeDisplayName(String scopeName, GatewayAPI api) {
        return api.getApiName() + "/" + api.getApiVersion() + " - " + scopeName;
    }

    private static String getScopeUri(ScopeInformation info, GatewayAPI api, String op) {
        // Escapes each path template brace with a backslash so the regex matches it literally,
        // e.g. "items/{id}" becomes "items/\{id\}".
        String resourcePath = info.getResourcePath().replaceAll("\\{([^\\}]*)\\}", "\\\\{$1\\\\}");
        if (!resourcePath.startsWith("/")) {
            resourcePath = "/" + resourcePath;
        }
        // Colons become dots. With op "GET", API "orders", version "1" and path "items/{id}", the
        // result is "GET/orders/1/items/\{id\}$", anchored at the end.
        resourcePath = resourcePath.replaceAll(":", ".");
        return op
                + "/"
                + api.getApiName()
                + "/"
                + api.getApiVersion()
                + resourcePath
                + "$";
    }

    /**
     * Names are generated only while null, so clearing them makes the next streamOAuth2Scopes call
     * assign fresh ones to these scopes.
     */
    public static void clearOAuth2ScopeNames(GatewayAPI clonedApi) {
        if (clonedApi == null || CollectionUtils.eitherNullOrEmpty(clonedApi.getScopes())) {
            return;
        }

        for (Scope scope : clonedApi.getScopes()) {
            scope.setoAuth2ScopeName(null);
        }
    }
}
