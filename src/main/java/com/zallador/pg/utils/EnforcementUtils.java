/*
 * Builds validation messages that report policy enforcement conflicts on one API resource and
 * operation. getEffectivePolicyExceptionDetail turns an EffectivePolicyException into a
 * ResourcePolicyValidationError. It fills that error with data from the exception's subtype and
 * with details of the failing action's parent policy. It then calls addConflictingPolicies, which
 * groups the other actions of the conflicting template by their parent policy. When a same-stage
 * check is asked for, isSameStage and getStageKeysFromPolicy decide whether two actions share an
 * enforcement stage. The policy manager and template store are looked up from the bean provider on
 * every call, so nothing is cached between calls.
 */
package com.zallador.pg.utils;

import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.exception.EnforcementValidationError;
import com.zallador.apigateway.api.model.policy.exception.EnforcementValidationMessage;
import com.zallador.apigateway.api.model.policy.exception.PolicyDetails;
import com.zallador.apigateway.api.model.policy.exception.ResourcePolicyValidationError;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.DependencyException;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.exceptions.MutuallyExclusiveException;
import com.zallador.pg.exceptions.OccurrenceException;
import com.zallador.pg.policy.IPolicyManager;
import com.zallador.pg.policy.IPolicyTemplatesStore;
import com.zallador.pg.policy.PolicyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class EnforcementUtils {

    /**
     * Adds details based on the exception thrown by the policy.
     *
     * @param api
     * @param error
     * @param pathKey
     * @param operationKey
     * @param effectivePolicyMap
     * @param ex
     * @param typeOfException
     */
    public static EnforcementValidationMessage getEffectivePolicyExceptionDetail(GatewayAPI api, EnforcementValidationMessage error, String pathKey,String operationKey,
                                                                           Map<String, List<PolicyAction>> effectivePolicyMap, EffectivePolicyException ex,
                                                                           EnforcementValidationError.ErrorType typeOfException, String conflictTemplateId, boolean isSameStage) {


        // A passed-in message is reused and gains one more resource error, so callers can gather
        // every conflict of one API in a single message. The API identity fields are set only when
        // the message is created here.
        if(error == null) {
            error = new EnforcementValidationMessage();
            error.setApiId(api.getId());
            error.setApiName(api.getApiName());
            error.setApiType(api.getType());
            error.setApiVersion(api.getApiVersion());
        }
        ResourcePolicyValidationError errorOnResource = new ResourcePolicyValidationError();
        error.addErrorOnResource(errorOnResource);
        errorOnResource.setErrorMessage(ex.getMessage());
        errorOnResource.setResource(pathKey);
        // The method is recorded only when the operation key is non-empty, so path-level conflicts
        // are reported without one.
        if (CollectionUtils.neitherNullNorEmpty(operationKey)) {
            errorOnResource.setMethod(operationKey);
        }

        EnforcementValidationError errorType = new EnforcementValidationError();
        errorOnResource.setError(errorType);
        // These checks are not exclusive: each one adds the extra data of a subtype it matches,
        // and a plain EffectivePolicyException adds none.
        if (ex instanceof OccurrenceException) {
            errorType.setAllowedOccurrence((((OccurrenceException) ex).getAllowedOccurrence()));
        }
        if(ex instanceof MutuallyExclusiveException) {
            errorType.setConflictingTemplateId(((MutuallyExclusiveException) ex).getMutuallyExclusiveTemplateId());
        }
        if(ex instanceof DependencyException) {
            errorType.setMissingDependency(((DependencyException) ex).getMissingTemplateIds());
        }

        errorType.setTemplateId(ex.getTemplateId());
        errorType.setErrorType(typeOfException);

        // The action is resolved through the policy manager so that its names and its parent
        // policy can be reported, not just its id.
        PolicyAction policyAction = getPolicyManager().getPolicyAction(ex.getPolicyActionId());
        errorType.setPolicyActionName(policyAction.getNames().toString());
        PolicyDetails policyDetails = new PolicyDetails();
        errorOnResource.setPolicyDetails(policyDetails);

        Policy policy = PolicyUtil.getParentPolicy(policyAction);
        policyDetails.setNames(policy.getNames());
        policyDetails.setPolicyId(policy.getId());
        policyDetails.setPolicyScope(policy.getPolicyScope());
        policyDetails.addPolicyActionsIds(ex.getPolicyActionId());
        // The stage here comes from the failing action's own template, while conflicting entries
        // take theirs from the conflict template id.
        policyDetails.setStageKey(getPolicyTemplateSotre().getStage(ex.getTemplateId()));

        addConflictingPolicies(effectivePolicyMap, conflictTemplateId, errorOnResource, ex.getPolicyActionId(), isSameStage);

        return error;

    }

    private static void addConflictingPolicies(Map<String, List<PolicyAction>> effectivePolicyMap, String templateId,
                                                            ResourcePolicyValidationError errorOnResource,
                                                            String policyActionId,boolean isSameStage) {

        // With no conflict template id there is no list to scan, so no conflicting policies are
        // added.
        if(CollectionUtils.eitherNullOrEmpty(templateId)) {
            return;
        }
        List<PolicyAction> list = effectivePolicyMap.get(templateId);
        // Example: the list holds A (the failing action), then B and C, both with parent P1. A is
        // skipped, B creates the entry for P1, and C is added to that same entry.
        for(PolicyAction cpa : list) {
            if (policyActionId.equals(cpa.getId())) {
                continue;
            }
            PolicyDetails conflictingPolicyActionDetails = errorOnResource.getConflictingPolicies().get(cpa.getParentPolicyId());
            // The same-stage filter is applied only when a parent's entry is first created. Later
            // actions of a parent that already has an entry are added without checking their stage
            // again.
            if (conflictingPolicyActionDetails == null) {
                // When no same-stage check is asked for, every other action qualifies. Otherwise
                // the failing action is looked up again and compared with this one.
                boolean canAdd = (!isSameStage) || isSameStage(getPolicyManager().getPolicyAction(policyActionId), cpa);
                if (canAdd) {
                    Policy parent = PolicyUtil.getParentPolicy(cpa);
                    conflictingPolicyActionDetails = new PolicyDetails();
                    conflictingPolicyActionDetails.setNames(parent.getNames());
                    conflictingPolicyActionDetails.setPolicyId(parent.getId());
                    conflictingPolicyActionDetails.setPolicyScope(parent.getPolicyScope());
                    conflictingPolicyActionDetails.setStageKey(getPolicyTemplateSotre().getStage(templateId));
                    errorOnResource.getConflictingPolicies().put(parent.getId(), conflictingPolicyActionDetails);
                }
            }
            // This is still null only when the stage check turned the action down, so rejected
            // actions leave no trace in the map.
            if (conflictingPolicyActionDetails != null) {
                conflictingPolicyActionDetails.addPolicyActionsIds(cpa.getId());
            }
        }
    }
    /**
     * This method is used to find whether the two given policy actions have the same stage.
     * @param currentPolicyAction
     * @param policyAction      current policy action available in the conflictingPolicyList
     * @return
     */
    private static boolean isSameStage(PolicyAction currentPolicyAction, PolicyAction policyAction) {
        final Policy parentPolicyToCompare = PolicyUtil.getParentPolicy(policyAction);
        final List<String> stageKeysFromPolicyActionToCompare =
                getStageKeysFromPolicy(parentPolicyToCompare, policyAction.getId());

        final Policy parentPolicyForCurrent = PolicyUtil.getParentPolicy(currentPolicyAction);
        final List<String> stageKeysFromCurrentPolicyAction =
                getStageKeysFromPolicy(parentPolicyForCurrent, currentPolicyAction.getId());

        // An action that no enforcement of its parent policy references has no stage, and it is
        // treated as being in a different stage.
        if (stageKeysFromPolicyActionToCompare.isEmpty() ||stageKeysFromCurrentPolicyAction.isEmpty()) {
            return false;
        }
        // Only the first stage key of each action is compared, so an action enforced in several
        // stages matches on its first one only.
        final String stageKeyToCompare = stageKeysFromPolicyActionToCompare.get(0);
        final String stageKeyFromCurrent = stageKeysFromCurrentPolicyAction.get(0);

        return stageKeyFromCurrent.equals(stageKeyToCompare);
    }


    /**
     * This method is used to get the stage keys from the given policy for the given policy action id.
     * @param policy
     * @param policyActionID
     * @return
     */
    public static List<String> getStageKeysFromPolicy(final Policy policy, final String policyActionID) {
        final List<String> listOfstages = new ArrayList<>();
        // Keys come in the order of the policy's enforcements, and a stage that several
        // enforcements share appears more than once.
        policy.getPolicyEnforcements().stream().
                filter(policyEnforcement -> doesEnforcementContainsPolicyAction(policyEnforcement,policyActionID)).
                forEach(policyEnforcement -> listOfstages.add(policyEnforcement.getStageKey()));
        return listOfstages;
    }

    /**
     * This method is used to check whether the given PolicyEnforcements object has associated with the given id.
     * @param policyEnforcement
     * @param policyActionID
     * @return
     */
    public static boolean doesEnforcementContainsPolicyAction(final PolicyEnforcements policyEnforcement,
            final String policyActionID) {
        // The match is on the enforcement object id, and findAny stops at the first enforcement
        // that refers to the action.
        final Stream<Enforcement> policyActions = policyEnforcement.getEnforcements().stream().
            filter(enforcement -> policyActionID.equals(enforcement.getEnforcementObjectId()));
        return policyActions.findAny().isPresent();
    }

    /**
     * This is resolved from the bean provider on every call, so it reflects the bean registered at
     * the time of the call.
     */
    public static IPolicyManager getPolicyManager() {
        return (IPolicyManager)ConfigProvider.getInstance().getBeanProvider().getBean("policyManager");
    }

    private static IPolicyTemplatesStore getPolicyTemplateSotre() {
        return (IPolicyTemplatesStore)ConfigProvider.getInstance().getBeanProvider().getBean("policyTemplatesStore");
    }
}
