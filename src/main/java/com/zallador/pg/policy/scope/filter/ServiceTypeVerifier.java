/*
 * Rejects a scope condition whose filter type is not allowed for any of the given service types.
 * The injected map goes from service type names to the filter type names each one accepts, and it
 * must be set before verification. When no matching service type lists the condition's filter
 * type, the method logs a localized message and throws IllegalArgumentException.
 */
package com.zallador.pg.policy.scope.filter;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.policy.scope.ScopeCondition;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.scope.IServiceTypeVerifier;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This class is used to verify the service type applicable for attribute based on filter type
 */
public class ServiceTypeVerifier implements IServiceTypeVerifier {

    private static final ILoggingResources LOGGER =
        ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ServiceTypeVerifier.class,
            ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    public static final String BEAN_NAME = "ServiceTypeVerifier";

    /**
     * Keys are parsed with ServiceType.fromString; values are filter type enum names, matched
     * exactly.
     */
    private Map<String, List<String>> serviceTypeFilterMap;

    @Override
    public void verifyServiceType(final List<ServiceType> serviceTypes, final ScopeCondition scopeCondition) {
        StringBuilder errorMessage = new StringBuilder();
        boolean isScopeTypeAllowed = false;

        // With map {"REST": [X, Y], "SOAP": [X]}, service types [SOAP] and filter type Y, only
        // "SOAP" is kept, its list lacks Y, and the call throws.
        List<String> allowedserviceTypes = getServiceTypeFilterMap().keySet().stream()
            .filter(x -> serviceTypes.contains(ServiceType.fromString(x))).collect(Collectors.toList());

        // A single listing in any kept service type is enough to allow the filter type.
        for (String serviceType : allowedserviceTypes) {
            if (getServiceTypeFilterMap().get(serviceType).contains(scopeCondition.getFilterType().name())) {
                isScopeTypeAllowed = true;
            }
        }
        // An empty service type list keeps no keys, so it always ends up here and is rejected.
        if (!isScopeTypeAllowed) {
            String msg = LOGGER.getLocalizedMessage("0002.0064", scopeCondition.getFilterType().name(),
                serviceTypes.toString());
            LOGGER.logger().errorString(msg);
            errorMessage.append(msg);

        }

        // The buffer is filled only by the block above, so this throws exactly when the filter
        // type was not allowed.
        if (errorMessage.length() > 0) {
            throw new IllegalArgumentException(errorMessage.toString());
        }
    }

    /**
     * @return the serviceTypeFilterMap
     */
    public Map<String, List<String>> getServiceTypeFilterMap() {
        return serviceTypeFilterMap;
    }

    /**
     * @param serviceTypeFilterMap the serviceTypeFilterMap to set
     */
    public void setServiceTypeFilterMap(Map<String, List<String>> serviceTypeFilterMap) {
        this.serviceTypeFilterMap = serviceTypeFilterMap;
    }
}
