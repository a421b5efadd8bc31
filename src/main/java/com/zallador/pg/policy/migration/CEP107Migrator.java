/*
 * Builds a new PolicyAction from an old one by copying its top-level properties and regrouping its
 * parameters under a different layout. A transformationConditions group with an AND connector is
 * always created first; fault criteria become transformationCondition entries inside it. Custom
 * error variables and custom failure messages go under an errorTransformationConfiguration
 * parameter, and namespaces go under a transformationMetadata parameter. Both of these are created
 * on first need and appended to the new action's parameter list at that moment. The two lazily
 * built groups live in instance fields across the helper calls of one migration, so two migrations
 * running at once on one instance would share them.
 */
package com.zallador.pg.policy.migration;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.common.Variables;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CEP107Migrator {

    /**
     * Both fields start null, are created lazily while a migration runs, and are cleared when a
     * migration starts. The null checks therefore see only objects created by the current call.
     */
    private PolicyActionParameter transformationMetadata = null;
    private PolicyActionParameter errorTransformationConfiguration = null;
    
    /**
     * Iterates oldPolicyAction.getParameters() directly, so that list must not be null. Every
     * template key must be non-null too, because a Java switch on a null String throws
     * NullPointerException.
     */
    public PolicyAction migratePolicyAction(final PolicyAction oldPolicyAction) {
        // Without this reset, the fields would still point at groups already attached to the
        // previous result. The null checks would then skip creating new groups and add children to
        // the previous action instead of this one.
        transformationMetadata = null;
        errorTransformationConfiguration = null;
        
        // migrate non-nested properties
        PolicyAction newPolicyAction = new PolicyAction();
        newPolicyAction.setId(oldPolicyAction.getId());
        newPolicyAction.setTemplateKey(oldPolicyAction.getTemplateKey());
        newPolicyAction.setParentPolicyId(oldPolicyAction.getParentPolicyId());
        newPolicyAction.setStageKey(oldPolicyAction.getStageKey());
        // Descriptions are set from the getter's return as is, while names get a fresh ArrayList.
        // Names stay unset when null or empty.
        newPolicyAction.setDescriptions(oldPolicyAction.getDescriptions());
        if (CollectionUtils.neitherNullNorEmpty(oldPolicyAction.getNames())) {
            newPolicyAction.setNames(new ArrayList<>(oldPolicyAction.getNames()));
        }
        
        // migrate nested properties
        newPolicyAction.setParameters(new ArrayList<>());
        // Created before the loop, so it is always the first parameter of the new action, even
        // when the old action has no faultCriteria.
        PolicyActionParameter transformationConditions = createTransformationConditions();
        newPolicyAction.getParameters().add(transformationConditions);
        for (PolicyActionParameter oldPolicyActionParameter : oldPolicyAction.getParameters()) {
            // Unknown template keys fall through to default and are dropped. The order of
            // parameters in the new action follows the order in which each group is first created
            // or added.
            switch(oldPolicyActionParameter.getTemplateKey()) {
                case "faultCriteria":
                    migrateFaultCriteria(oldPolicyActionParameter, newPolicyAction, transformationConditions);
                    break;
                case "customErrorVariable":
                    migrateCustomVariable(oldPolicyActionParameter, newPolicyAction);
                    break;
                case "customFailureMessages":
                    migrateCustomFailureMessages(oldPolicyActionParameter, newPolicyAction);
                    break;
                case "preProcessingSteps":
                case "postProcessingSteps":
                    // The same parameter object is placed into the new action, so later changes to
                    // it are visible through both actions.
                    newPolicyAction.getParameters().add(oldPolicyActionParameter);
                    break;
                default: break;
            }
        }

        // Only reached with a null field when no customErrorVariable or customFailureMessages
        // parameter was seen. A default configuration is then added with sendNativeProviderFault
        // set to "false". Its lists come from Collections.singletonList, which cannot be added to.
        if(errorTransformationConfiguration == null) {
            errorTransformationConfiguration = new PolicyActionParameter();
            errorTransformationConfiguration.setTemplateKey("errorTransformationConfiguration");
            PolicyActionParameter customFailureMessages = 
                    ConvertorHelper.createPolicyActionParameterFromTemplateKey("customFailureMessages", Collections.emptyList());
            PolicyActionParameter sendNativeProviderFault = 
                    ConvertorHelper.createPolicyActionParameterFromTemplateKey("sendNativeProviderFault", Collections.singletonList("false"));
            customFailureMessages.setParameters(Collections.singletonList(sendNativeProviderFault));
            errorTransformationConfiguration.setParameters(Collections.singletonList(customFailureMessages));
            
            // Appended after every parameter added in the loop, so in this case the configuration
            // is always last.
            newPolicyAction.getParameters().add(errorTransformationConfiguration);
        }
        
        return newPolicyAction;
    }
    
    /**
     * The old customFailureMessages parameter is moved into the configuration unchanged, after any
     * children added earlier in this migration.
     */
    private void migrateCustomFailureMessages(PolicyActionParameter oldPolicyActionParameter, PolicyAction newPolicyAction) {
        if(errorTransformationConfiguration == null) {
            createTransformationConfiguration(newPolicyAction);
        }

        errorTransformationConfiguration.getParameters().add(oldPolicyActionParameter);
    }
    
    /**
     * Uses a mutable list so later custom variables and failure messages can be appended. The
     * group's position in the new action depends on which parameter needed it first.
     */
    private void createTransformationConfiguration(final PolicyAction newPolicyAction) {
        errorTransformationConfiguration = new PolicyActionParameter();
        errorTransformationConfiguration.setTemplateKey("errorTransformationConfiguration");
        errorTransformationConfiguration.setParameters(new ArrayList<>());
        newPolicyAction.getParameters().add(errorTransformationConfiguration);
    }
    
    /**
     * Every condition added during migration is appended after the logicalConnector child, so the
     * connector stays first.
     */
    private PolicyActionParameter createTransformationConditions() {
        PolicyActionParameter transformationConditions = new PolicyActionParameter();
        transformationConditions.setTemplateKey("transformationConditions");
        transformationConditions.setParameters(new ArrayList<>());
        PolicyActionParameter logicalConnector = new PolicyActionParameter();
        logicalConnector.setTemplateKey("logicalConnector");
        logicalConnector.setValues(Collections.singletonList("AND"));
        transformationConditions.getParameters().add(logicalConnector);
        
        return transformationConditions;
    }
    
    /**
     * Callers pass the value before the operator, but the children are stored as variable,
     * operator, value in that order.
     */
    private PolicyActionParameter createTransformationCondition(final String variableName, final String variableValue, final String operator) {
        PolicyActionParameter transformationCondition = new PolicyActionParameter();
        transformationCondition.setTemplateKey("transformationCondition");
        transformationCondition.setParameters(new ArrayList<>());
        transformationCondition.getParameters().add(createPolicyActionParam("transformationVariable", variableName));
        transformationCondition.getParameters().add(createPolicyActionParam("transformationConditionOperator", operator));
        transformationCondition.getParameters().add(createPolicyActionParam("transformationConditionValue", variableValue));
        
        return transformationCondition;
    }

    private PolicyActionParameter createCustomVariable(final String variableName, final String variableValue) {
        PolicyActionParameter customVariables = new PolicyActionParameter();
        customVariables.setTemplateKey("customVariable");
        customVariables.setParameters(new ArrayList<>());
        customVariables.getParameters().add(createPolicyActionParam("variable", variableName));
        customVariables.getParameters().add(createPolicyActionParam("value", variableValue));
        
        return customVariables;
    }
    
    /**
     * The configuration is created before the early return below. A customErrorVariable with no
     * complete expression pair therefore still leaves an empty configuration, and the default
     * configuration is then not added.
     */
    private void migrateCustomVariable(final PolicyActionParameter oldPolicyActionParameter, final PolicyAction newPolicyAction) {
        if(errorTransformationConfiguration == null) {
            createTransformationConfiguration(newPolicyAction);
        }
        
        StringBuilder finalVariableValue = new StringBuilder();
        finalVariableValue.append("${");
        
        // Only the first value of payloadType and name is used; further values are ignored.
        String payloadType = ConvertorHelper.getPolicyParameterValue("payloadType", oldPolicyActionParameter.getParameters()).get(0);
        String variableName = ConvertorHelper.getPolicyParameterValue("name", oldPolicyActionParameter.getParameters()).get(0);
        
        PolicyActionParameter payloadIdentifierParam = ConvertorHelper.getPolicyParameter("payloadIdentifier", oldPolicyActionParameter.getParameters());
        migratePayloadIdentifier(newPolicyAction, payloadType, finalVariableValue, payloadIdentifierParam);
        
        // This strips the trailing " || ". With payloadType "request" and two pairs,
        // "${request.payload.xpath[/a] || request.payload.xpath[/b] || " becomes
        // "${request.payload.xpath[/a] || request.payload.xpath[/b]}". If no pair was appended,
        // no custom variable is added.
        int separatorIndex = finalVariableValue.lastIndexOf(" || ");
        if (separatorIndex < 0) {
            return;
        }
        finalVariableValue.delete(separatorIndex, finalVariableValue.length());
        finalVariableValue.append("}");
    
        // Reuses one customVariables group, so several customErrorVariable parameters each add a
        // customVariable entry to it. When the lookup returns null, a new group is appended to the
        // configuration.
        PolicyActionParameter customVariablesParam = ConvertorHelper.getPolicyParameterByID("customVariables", errorTransformationConfiguration.getParameters());
        if(customVariablesParam == null) {
            customVariablesParam = new PolicyActionParameter();
            customVariablesParam.setTemplateKey("customVariables");
            customVariablesParam.setParameters(new ArrayList<>());
            
            errorTransformationConfiguration.getParameters().add(customVariablesParam);
        }
        customVariablesParam.getParameters().add(createCustomVariable(variableName, finalVariableValue.toString()));
    }
    
    /**
     * Appends one "payloadType.payload.type[expression] || " segment to the shared builder for
     * each completed expression/expressionType pair. Namespace children are moved into
     * transformationMetadata. With payloadType "response", expression "/a" and expressionType
     * "xpath", the builder gains "response.payload.xpath[/a] || ".
     */
    private void migratePayloadIdentifier(final PolicyAction newPolicyAction, final String payloadType,
            StringBuilder finalVariableValue, PolicyActionParameter customErrorVariableParam) {
        
        // migrating payload identifiers
        if(customErrorVariableParam == null) {return;}
        
        String expression = "";
        String expressionType = "";
        // Pair state survives between children, so expression and expressionType may come in
        // either order. A second expression arriving before its type overwrites the first.
        for (PolicyActionParameter payloadIdentifierParam : customErrorVariableParam.getParameters()) {
            if ("expression".equalsIgnoreCase(payloadIdentifierParam.getTemplateKey())) {
                expression = payloadIdentifierParam.getValues().get(0);
            } else if("expressionType".equalsIgnoreCase(payloadIdentifierParam.getTemplateKey())) {
                expressionType = payloadIdentifierParam.getValues().get(0);
            } else if ("namespace".equalsIgnoreCase(payloadIdentifierParam.getTemplateKey())) {
                createTransformationMetadataIfNull(newPolicyAction);
                transformationMetadata.getParameters().add(payloadIdentifierParam);
            }
            
            // Checked after every child, so a segment is emitted as soon as the child that
            // completes a pair is read. The reset then starts the next pair fresh.
            if(!CollectionUtils.isBlank(expression) && !CollectionUtils.isBlank(expressionType)) {
                finalVariableValue.append(payloadType).append(".payload.").append(expressionType)
                .append("[").append(expression).append("]").append(" || ");
                expression = "";
                expressionType = "";
            }
        }
    }
    
    /**
     * Only the first child of faultCriteria is read. Other children, and unknown criteria keys,
     * add no condition.
     */
    private void migrateFaultCriteria(final PolicyActionParameter oldPolicyActionParameter, final PolicyAction newPolicyAction,
            final PolicyActionParameter transformationConditions) {
        PolicyActionParameter oldFaultCriteriaParameter = oldPolicyActionParameter.getParameters().get(0);
        switch(oldFaultCriteriaParameter.getTemplateKey()) {
            case "statusCodeCriteria":
                // "404" yields the condition ${response.statusCode} equals 404. "${x}=500" splits
                // into variable "${x}" and value "500". With "a=b=c", only "a" and "b" are used.
                String value = oldFaultCriteriaParameter.getParameters().get(0).getValues().get(0);
                String variable = "${response.statusCode}";
                if(value.contains("=")) {
                    String[] split = value.split("=");
                    variable = split[0];
                    value = split[1];
                }
                PolicyActionParameter statusCodeCriteriaCondition = createTransformationCondition(variable, value, "equals");
                transformationConditions.getParameters().add(statusCodeCriteriaCondition);
                break;
            case "headerCriteria":
                PolicyActionParameter headerCriteriaCondition = migrateHeaderCritera(oldFaultCriteriaParameter);
                transformationConditions.getParameters().add(headerCriteriaCondition);
                break;
            case "xpathCriteria":
                // Returns zero conditions when no complete pair or no value exists, and one
                // condition per distinct value otherwise.
                List<PolicyActionParameter> xpathCriteriaConditions = migrateXPathCriteria(newPolicyAction, oldFaultCriteriaParameter);
                transformationConditions.getParameters().addAll(xpathCriteriaConditions);
                break;
            default: break;
        }
    }

    /**
     * Walks every payload-identifier child and its children, joining all complete expression pairs
     * into one "${... || ...}" expression. Values are collected into a HashSet, so duplicates
     * collapse and condition order is unspecified. With pairs "/a" and "/b" (type xpath) and
     * values "x" and "y", it returns two conditions, each comparing "${response.payload.xpath[/a]
     * || response.payload.xpath[/b]}" with equalsIgnoreCase. Pair state is declared outside both
     * loops, so a pair can span two identifiers.
     */
    private List<PolicyActionParameter> migrateXPathCriteria(final PolicyAction newPolicyAction,
            PolicyActionParameter oldFaultCriteriaParameter) {
        
        List<PolicyActionParameter> xpathCriteriaConditions = new ArrayList<>();
        StringBuilder finalExpression = new StringBuilder();
        Set<String> finalExpressionValue = new HashSet<>();
        
        String expression = "", expressionType = "";
        finalExpression.append("${");
        
        for (PolicyActionParameter payloadIdentifierParameter : oldFaultCriteriaParameter.getParameters()) {
            for (PolicyActionParameter criteria : payloadIdentifierParameter.getParameters()) {
                if ("expression".equalsIgnoreCase(criteria.getTemplateKey())) {
                    expression = criteria.getValues().get(0);
                } else if ("value".equalsIgnoreCase(criteria.getTemplateKey())) {
                    finalExpressionValue.add(criteria.getValues().get(0));
                } else if ("namespace".equalsIgnoreCase(criteria.getTemplateKey())) {
                    createTransformationMetadataIfNull(newPolicyAction);
                    transformationMetadata.getParameters().add(criteria);
                } else if("expressionType".equalsIgnoreCase(criteria.getTemplateKey())) {
                    expressionType = criteria.getValues().get(0);
                }
                
                if(!CollectionUtils.isBlank(expression) && !CollectionUtils.isBlank(expressionType)) {
                    // When Variables.isVariableFormat accepts the expression, the text from
                    // Variables.extractVariable is used in place of the response.payload form.
                    if(Variables.isVariableFormat(expression)) {
                        finalExpression.append(Variables.extractVariable(expression)).append(" || ");
                    }
                    else {
                        finalExpression.append("response.payload.").append(expressionType)
                        .append("[").append(expression).append("]").append(" || ");
                    }
                    expression = "";
                    expressionType = "";
                }
            }
        }
        // This strips the trailing " || " in the same way as the custom variable. If no
        // expression/expressionType pair was appended, no condition is added.
        int separatorIndex = finalExpression.lastIndexOf(" || ");
        if (separatorIndex < 0) {
            return xpathCriteriaConditions;
        }
        finalExpression.delete(separatorIndex, finalExpression.length());
        finalExpression.append("}");
        
        // Every condition shares the same combined expression and differs only in the value. If no
        // values were collected, the list stays empty.
        for (String value : finalExpressionValue) {
            xpathCriteriaConditions.add(createTransformationCondition(finalExpression.toString(), value, "equalsIgnoreCase"));
        }
        return xpathCriteriaConditions;
    }
    
    /**
     * Creates the metadata group at most once per migration and appends it to the new action when
     * the first namespace is found. Later namespaces go into the same group.
     */
    private void createTransformationMetadataIfNull(final PolicyAction newPolicyAction) {
        if (transformationMetadata == null) {
            transformationMetadata = new PolicyActionParameter();
            transformationMetadata.setTemplateKey("transformationMetadata");
            transformationMetadata.setParameters(new ArrayList<>());
            newPolicyAction.getParameters().add(transformationMetadata);
        }
    }

    /**
     * A name not in variable format is wrapped, so "Content-Type" becomes
     * "${response.headers.Content-Type}". A missing headerName or headerValue stays an empty
     * string, and a repeated child overrides the earlier one.
     */
    private PolicyActionParameter migrateHeaderCritera(PolicyActionParameter oldFaultCriteraParameter) {
        String headerName = "", headerValue = "";
        for (PolicyActionParameter criteria : oldFaultCriteraParameter.getParameters()) {
            if ("headerName".equalsIgnoreCase(criteria.getTemplateKey())) {
                headerName = criteria.getValues().get(0);
                if(!Variables.isVariableFormat(headerName)) {
                    headerName = "${response.headers." + headerName + "}";
                }
            } else if ("headerValue".equalsIgnoreCase(criteria.getTemplateKey())) {
                headerValue = criteria.getValues().get(0);
            }
        }
        return createTransformationCondition(headerName, headerValue, "equalsIgnoreCase");
    }

    /**
     * Builds a leaf parameter holding exactly one value in an unmodifiable singleton list.
     */
    private PolicyActionParameter createPolicyActionParam(final String templateKey, final String value) {
        PolicyActionParameter policyActionParameter = new PolicyActionParameter();
        policyActionParameter.setTemplateKey(templateKey);
        policyActionParameter.setValues(Collections.singletonList(value));
        return policyActionParameter;
    }
}
