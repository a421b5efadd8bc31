package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.policy.template.PolicyActionParameterTemplate;
import com.zallador.apigateway.api.model.policy.template.PolicyActionTemplate;
import com.zallador.apigateway.api.model.policy.template.PolicyEnforcementStage;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Interface for managing policy templates stored in a directory.
 */
public interface IPolicyTemplatesStore {

    /**
     * Name under which the template store implementation is registered as a bean. Lookups by this
     * name must match it exactly.
     */
    String BEAN_NAME = "policyTemplatesStore";

    /**
     * Returns the enforcement stages known to the store. getStage returns a single stage name for
     * one template, optionally narrowed to a transport, and that variant gives null when the
     * template does not apply to the transport.
     */
    List<PolicyEnforcementStage> getEnforcementStages();

    /**
     * Returns policy template from static templates store.
     * @param templateKey the policy template key
     * @return policy action template
     */
    PolicyActionTemplate getPolicyActionTemplateWithKey(String templateKey);

    /**
     * Returns policy parameters details from static templates store.
     * @param templateKey the policy template key
     */
    Map<String, PolicyActionParameterTemplate> getParametersMap(String templateKey);

    /**
     * Returns the location where policies get stored.
     * @return the templates store location
     */
    String getStoreLocation();

    /**
     * Policy templates store location.
     * @param location is the directory where policy templates are located.
     */
    void setStoreLocation(String location);

    /**
     * Return the stage (synapse, rampart, eg) where the template can be applied.
     * @param templateKey the name of the template.
     * @return the stage name.
     */
    String getStage(String templateKey);

    /**
     * Returns the enforcement stage of the template for the given transport.
     * @param templateKey the template key to be checked
     * @param transport the transport to be tested (REST, SOAP)
     * @return the enforcement stage if applicable otherwise NULL
     */
    String getStage(String templateKey, String transport);

    /**
     * Returns the policy template map internally maintained by the template store.
     * @return the template map keyed by template key.
     */
    Map<String, List<PolicyMigrationTemplate>> getTemplateKeyPolicyTemplateMap() throws Exception;

    /**
     * Returns the view of the template map.
     * @return the template map.
     */
    Map<String, PolicyMigrationTemplate> getPolicyTemplateMapper(boolean forceUpdate) throws Exception;

    /**
     * Returns the directory where the policy templates available.
     */
    File getPolicyTemplatesStoreLocation() throws Exception;

}
