package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.policy.PolicyAction;

import org.apache.axiom.om.OMElement;

/**
 * createDelegator may return null when nothing is created, and it may throw, so callers must
 * handle both outcomes.
 */
public interface IPolicyDelegatorFactory{
    /**
     *
     * @param policyAction If custom action.
     * @return object of {@link IPolicyDelegator} if created, else null.
     */
     IPolicyDelegator createDelegator(PolicyAction policyAction) throws Exception;

    /**
     * Validate assertion present in WSDL for operation as per implemented policy
     *
     * @param xRoutingAssertion Assertion present in operation tag of WSDL in SOAP.
     * @return true if valid, else false.
     */
    boolean validateAssertion(OMElement xRoutingAssertion);
}
