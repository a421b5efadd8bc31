/*
 * Adds one HTTP method to the scope result's API-method index for each REST resource path where
 * that method exists and passes the scope's tag checks. An instance is built from a function that
 * picks one Operation out of a Path and the MethodType it stands for, so one class serves every
 * HTTP method. Work happens only when the attribute value parses as true and the scope already has
 * a result. The path's tags act as resource tags and the operation's tags act as method tags in
 * the shared scope check.
 */
package com.zallador.pg.policy.scope.attribute;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.api.model.policy.scope.Scope;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.pg.policy.scope.filter.BaseHttpMethodEvaluator;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Class for handling REST methods validation
 */
public class RESTMethodEvaluator extends BaseHttpMethodEvaluator {
    public static final String BEAN_NAME = "RESTMethodEvaluator";

    /**
     * Picks this evaluator's operation from a Path; it yields null when the path does not define
     * that method.
     */
    private Function<Path, Operation> method;
    private MethodType restMethod;

    public RESTMethodEvaluator(Function<Path, Operation> method, MethodType type) {
        this.method = method;
        this.restMethod = type;
    }

    @Override
    public void addAssociatedAPIs(final Attribute attribute, final List<GatewayAPI> gatewayApiList, final Scope scope) {
        // Boolean.parseBoolean gives true only for "true" in any case, so null or any other value
        // skips the evaluator. A scope without a result is skipped because the index being filled
        // lives on that result.
        if (Boolean.parseBoolean(attribute.getValue()) && (scope.getResult() != null)) {

            LOGGER.debugString(() -> "Executing REST " + this.restMethod.name() + " Method evaluator");
            gatewayApiList.forEach(api -> {
                // Relies on every API in the list having a RestAPI definition; any other
                // definition type fails this cast with ClassCastException.
                final RestAPI restAPI = (RestAPI) api.getApiDefinition();
                restAPI.getPaths().keySet().forEach(resourcePath -> {
                    Path path = restAPI.getPath(resourcePath);
                    Operation operation = method.apply(path);

                    //We should not process the method if is null, as will raise NPE
                    if (operation != null
                        && isEntitySatisfiesScope(api, () -> getValidList(path.getTags()), () -> getValidList(operation.getTags()), scope)) {
                        LOGGER.debugString(() -> "Adding REST " + this.restMethod.name() + " Method for API ->" + api
                            .getEntityId() + " name - " + api.getApiName() + " version - " + api.getApiVersion()
                                + " resource path - " + resourcePath + " to global policy ");
                        // The method is stored as its string form lowercased with Locale.US, so
                        // the key does not change with the platform's default locale; it is filed
                        // under the API id and resource path.
                        scope.getResult().getApiMethodIndexMap()
                            .addMethod(api.getId(), resourcePath, this.restMethod.toString().toLowerCase(Locale.US));
                    }
                });
            });
        }
    }
}
