/*
 * Registers each SOAP operation whose tags satisfy the scope as a resource in the scope result's
 * index. Only APIs whose type equals "SOAP", ignoring case, are examined. The attribute's value is
 * not read here. APIs with no operation info are skipped. An operation's tags are checked as
 * resource or operation tags, and no method tags are passed.
 */
package com.zallador.pg.policy.scope.attribute;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.api.model.policy.scope.Scope;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.pg.policy.scope.filter.BaseHttpMethodEvaluator;

import java.util.List;

/**
 * Class for handling SOAP operations validation
 */
public class SOAPOperationEvaluator extends BaseHttpMethodEvaluator {
    public static final String BEAN_NAME = "SOAPOperationEvaluator";


    @Override
    public void addAssociatedAPIs(final Attribute attribute, final List<GatewayAPI> gatewayApiList, final Scope scope) {
        gatewayApiList.stream().filter(api -> "SOAP".equalsIgnoreCase(api.getType()))
            .forEach(api -> {
                LOGGER.debugString(() -> "Executing SOAP evaluator");
                // Relies on APIs typed "SOAP" carrying a SOAPAPI definition.
                SOAPAPI soapAPI = (SOAPAPI) api.getApiDefinition();
                if (soapAPI.getOperationsInfo() == null) {
                    LOGGER.debugString(() -> "API " + api.getApiName() + " [" + api.getApiVersion() + "] "
                            + "is not having any SOAP operation. Hence skipping it from global policy scope evaluation");
                    // This return leaves only the lambda for this API; forEach then moves on to
                    // the next API.
                    return;
                }
                soapAPI.getOperationsInfo()
                    .forEach(operation -> {
                        // A null methodTags supplier means no METHOD_TAG entry goes into the
                        // attribute map used for the check.
                        if (isEntitySatisfiesScope(api, operation::getTags, null, scope)) {
                            // The key is the operation name in braced-namespace form; namespace
                            // "urn:a" and name "Get" give "{urn:a}Get".
                            String key = "{" + operation.getNamespace() + "}" + operation.getName();
                            LOGGER.debugString(() -> "Adding SOAP Operation for API ->" + api
                                .getEntityId() + " name - " + api.getApiName() + " version - " + api.getApiVersion()
                                + " operation path - " + key + " to global policy ");
                            // The operation is added as a resource rather than a method, so no
                            // HTTP verb is attached to it.
                            scope.getResult().getApiMethodIndexMap().addResource(api.getId(), key);
                        }
                    });
            });
    }
}
