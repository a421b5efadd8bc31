package com.zallador.pg.policy;

import com.zallador.pg.service.type.ServiceType;

import java.util.List;

/**
 * Provides function to check if the transport can used to apply a policy
 */
public interface ITransportValidator {

    /**
     * Bean name for the implementation
     */
    final String BEAN_NAME = "transportValidator";

    /**
     * Checks if the transport is supported by the policy template.
     * @param apiType the type of service (REST, SOAP)
     * @param templateKey the template key
     * @return returns the enforcement names if the transport is supported by the policy else null.
     */
    List<String> containsValidTransport(ServiceType apiType, String templateKey) throws Exception;
}
