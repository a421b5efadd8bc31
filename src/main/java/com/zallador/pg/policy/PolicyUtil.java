package com.zallador.pg.policy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

public class PolicyUtil {
    public static final String PARAMETERS = "parameters";
    /**
     * A single mapper is shared by all static calls. ObjectMapper can be used concurrently once it
     * is configured.
     */
    static ObjectMapper mapper = new ObjectMapper();
    static ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
    static ILogger logger = LOG_RES.logger();

    /**
     * Returns null when the action or its parent policy id is null. Otherwise the parent is read
     * from the persistence store, not from the cache.
     */
    public static Policy getParentPolicy(PolicyAction pAction) {
        if(pAction == null) {
            return null;
        }
        if(pAction.getParentPolicyId() == null) {
            return null;
        }
        PolicyObjectProvider provider = (PolicyObjectProvider) ConfigProvider.getInstance().getBeanProvider().getBean(PolicyObjectProvider.BEAN_NAME);
        return provider.getPolicyFromPersistence(pAction.getParentPolicyId());
    }

    /**
     * Serializes both policy actions to JSON and compares their parameters nodes.
     * If the parameters are same, invalidating and then subsequently refreshing
     * the policy in runtime isn't necessary.
     *
     * @param newPolicy        new policy action
     * @param oldPolicy        old policy action
     * @return True if the policies have the same parameters, false otherwise
     */
    public static boolean comparePolicyActions(PolicyAction newPolicy, PolicyAction oldPolicy) {
        if(newPolicy == null || oldPolicy == null) {
            return false;
        }
        try {
            logger.debugString(() -> "Comparing policy action parameter for policy - "
                    + newPolicy.getTemplateKey() + " , id - " + newPolicy.getId());
            /** Extract only the parameters node from the different policy actions */
            JsonNode newJsonNode = mapper.readTree(mapper.writeValueAsString(newPolicy));
            // Both actions are round-tripped through JSON text, so the comparison below sees the
            // serialized form of the parameters and not object identity.
            JsonNode oldJsonNode = mapper.readTree(mapper.writeValueAsString(oldPolicy));
            // The JSON pointer "/parameters" selects the top-level field. When the field is absent
            // the result is a MissingNode, not null.
            JsonNode newJsonNodeParameters = getNode(newJsonNode, "/" + PARAMETERS);
            JsonNode oldJsonNodeParameters = getNode(oldJsonNode, "/" + PARAMETERS);
            // If either side has no parameters, the actions are treated as different, so the
            // caller refreshes the policy.
            if(newJsonNodeParameters.isMissingNode() || oldJsonNodeParameters.isMissingNode()) {
                return false;
            }
            boolean debugEnabled = logger.isDebugEnabled(); // execute following code only if logger debug is enabled.
            if(debugEnabled) {
                logger.debug("0002.8887", new Object[]{"Parameters found new policy action parameters - "
                        + newJsonNodeParameters + ", \n old policy action parameters - " + oldJsonNodeParameters});
            }
            /** Compare the 2 json parameter nodes */
            boolean equals = newJsonNodeParameters.equals(oldJsonNodeParameters);
            // JsonNode equality is a deep structural comparison. Object field order does not
            // matter, but array order does: [1,2] and [2,1] compare unequal.
            logger.debugString(() -> "Old Policy action and new policy action have same parameters - " + equals);
            return equals;
        } catch (Exception ex) {
            logger.errorString(() -> "Error while comparing the old and new policy parameters " + ex.getMessage());
            logger.debugStackTrace(() -> "error while comparing the old and new policy parameters ", ex);
            // Any serialization or parsing failure yields false, so the actions are treated as
            // changed.
            return false;
        }
    }

    /**
     * A failure to evaluate the pointer becomes a MissingNode, so callers test isMissingNode
     * instead of catching an exception.
     */
    private static JsonNode getNode(JsonNode node, String expression) {
        try {
            return node.at(expression);
        } catch (Exception ex) {
            return MissingNode.getInstance();
        }
    }
}
