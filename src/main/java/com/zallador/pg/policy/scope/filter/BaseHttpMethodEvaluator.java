/*
 * Base for evaluators that add APIs matching a global policy scope to the scope result's
 * API-method index. By default it adds every applicable resource of each API that passes the scope
 * at API level, and subclasses narrow this to single methods or operations. isEntitySatisfiesScope
 * builds a map of tag attributes and hands it, with the scope and the API, to
 * BaseScopeUtils.evaluateAPIAgainstScope. API tags are always in the map; resource or operation
 * tags and method tags are added only when their suppliers are given.
 */
package com.zallador.pg.policy.scope.filter;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.api.model.policy.scope.AttributeNames;
import com.zallador.apigateway.api.model.policy.scope.Scope;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.BaseGlobalPolicyUtils;
import com.zallador.pg.policy.scope.BaseScopeEvaluator;
import com.zallador.pg.policy.scope.BaseScopeUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Class for handling common functionality for REST and SOAP methods
 */
public class BaseHttpMethodEvaluator {
    /**
     * The logging resources are obtained for BaseScopeEvaluator rather than this class and are
     * shared by every subclass.
     */
    public static final ILoggingResources LOG_RES =
        ConfigProvider.getInstance()
            .getLoggingProvider().getLoggingResources(BaseScopeEvaluator.class,
                ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
    public static final ILogger LOGGER = LOG_RES.logger();

    private static final String DEBUG_KEY = "0002.8889";

    public void addAssociatedAPIs(final Attribute attribute, final List<GatewayAPI> apiList, final Scope scope) {
        LOGGER.debug(DEBUG_KEY, "Adding all APIs to global policy cache as applicable");
        // A null list adds nothing.
        if (apiList != null) {
            apiList.forEach(api -> {
                // With both suppliers null, only API_TAG is in the map, so the scope is judged on
                // API-level data alone.
                if (isEntitySatisfiesScope(api, null, null, scope)) {
                    BaseGlobalPolicyUtils.addAllApplicableResource(api, scope.getResult().getApiMethodIndexMap());
                }
            });
        }
    }

    /**
     * Each non-null supplier is called exactly once here while the map is built.
     */
    protected boolean isEntitySatisfiesScope(GatewayAPI api, TagsValue resourceOrOperationTags, TagsValue methodTags,
        final Scope scope) {
        LOGGER.debugString(() -> "Checking API -" + api.getEntityId() + " [ " + api.getApiName() + " - " + api
            .getApiVersion() + "] is applicable");
        HashMap<AttributeNames, Object> otherAttributes = new HashMap<>();
        List<String> apiTags = api.getApiTags();
        // A null tag list is stored as an empty list, so the scope evaluation always finds a list
        // under API_TAG.
        otherAttributes.put(AttributeNames.API_TAG, getValidList(apiTags));
        if (resourceOrOperationTags != null) {
            otherAttributes.put(AttributeNames.RESOURCE_OPERATION_TAG, resourceOrOperationTags.value());
        }
        if (methodTags != null) {
            otherAttributes.put(AttributeNames.METHOD_TAG, methodTags.value());
        }
        return BaseScopeUtils.evaluateAPIAgainstScope(scope, api, otherAttributes);
    }

    /**
     * To return non null list when apiTags is null
     */
    protected List<String> getValidList(final List<String> apiTags) {
        // A non-null list is returned as the same instance, not a copy; the empty substitute is
        // immutable.
        return apiTags == null ? Collections.emptyList() : apiTags;
    }

    /**
     * Supplies a tag list on demand and is designed to be implemented with a lambda or method
     * reference.
     */
    public interface TagsValue {
        List<String> value();
    }
}
