/*
 * Turns a header validation policy action into a ValidateHTTPHeaderMediator holding a logical
 * connector and a map from header name to allowed values. Each top-level parameter either sets the
 * connector or, if it has children, contributes one name and value pair from its headerKey and
 * headerValueNonRequired children. An action with no parameters, or one yielding no pairs, gives
 * null instead of a mediator.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.ValidateHTTPHeaderMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.Mediator;

public class ValidateHTTPHeaderMediatorFactory extends PolicyActionMediatorFactory {

    private static GatewayLoggingResources LOG_RES = new GatewayLoggingResources(ValidateHTTPHeaderMediatorFactory.class, ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);
    private static final PGLogger logger = LOG_RES.logger();

    @Override
    public Mediator createMediator(PolicyAction action) {
        logger.traceString("ValidateHTTPHeaderMediatorFactory called.");
        if (null == action || null == action.getParameters() || action.getParameters().isEmpty()) {
            logger.debugString("Policy action or Policy action parameters are null and empty.");
            return null;
        }

        // Defaults to "OR" and is replaced by the first value of a logicalConnector parameter,
        // with a later such parameter winning.
        String logicalConnector = "OR";
        HashMap<String, List<String>> headerValues = new HashMap<String, List<String>>();
        for (PolicyActionParameter childParams : action.getParameters()) {

            if ("logicalConnector".equals(childParams.getTemplateKey())) {
                logicalConnector = childParams.getValues().get(0);
                logger.debugString(() -> "Logical Connector : " + childParams.getValues().get(0));
            } else if (childParams.getParameters() == null) {
                continue;
            } else {
                String headerName = "";
                String headerValue = "";
                // Empty values are skipped and a later non-empty value replaces an earlier one; a
                // missing key or value stays "", so a group without headerKey is filed under the
                // empty name.
                for (PolicyActionParameter policyActionParameter : childParams.getParameters()) {

                    for (String headerKeyValue : policyActionParameter.getValues()) {
                        if (StringUtils.isNotEmpty(headerKeyValue)) {

                            if ("headerKey".equals(policyActionParameter.getTemplateKey())) {
                                headerName = headerKeyValue;
                                logger.debugString(() -> "Header Name : " + headerKeyValue);
                            }
                            if ("headerValueNonRequired".equals(policyActionParameter.getTemplateKey())) {
                                headerValue = headerKeyValue;
                                logger.debugString(() -> "Header Value : " + headerKeyValue);
                            }
                        }
                    }

                }
                // Pairs sharing a name are grouped, e.g. two groups with headerKey "X-Env" and
                // values "dev" and "prod" give {X-Env=[dev, prod]}.
                if (headerValues.containsKey(headerName)) {
                    headerValues.get(headerName).add(headerValue);
                } else {
                    List<String> headerValueList = new ArrayList<String>();
                    headerValueList.add(headerValue);
                    headerValues.put(headerName, headerValueList);
                }
            }
        }

        logger.debugString(() -> "Headers Map : " + headerValues.toString());
        // Empty when no parameter had child parameters, e.g. only a logicalConnector was given, so
        // no mediator is built.
        if (headerValues.isEmpty()) {
            return null;
        }

        logger.traceString("ValidateHTTPHeaderMediatorFactory completed.");
        return new ValidateHTTPHeaderMediator(logicalConnector, headerValues);
    }
}
