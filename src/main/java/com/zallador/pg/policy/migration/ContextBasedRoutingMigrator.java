/*
 * Converts a context-based routing policy action into a conditional routing action made of
 * transformation conditions. migratePolicyAction copies the identity fields and sets a fixed name.
 * migrateCtxRouting then walks the old parameters, and each contextRules entry goes through
 * migrateContextRules. That method parses every contextCondition into a ContextCondition with
 * createContextConditionModel, then turns the list into one transformationConditions block. Each
 * condition becomes a variable/operator/value triple, or is dropped when any part is blank. The
 * two static maps, filled once at class load, supply operator names and variable placeholders.
 */
package com.zallador.pg.policy.migration;

import com.zallador.apigateway.api.model.InternationalizedString;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Migrate Context based routing to conditional routing.
 */
public class ContextBasedRoutingMigrator {

	/**
	 * Maps old comparison codes to new operator names, e.g. "GT" to "greaterThan"; a code not
	 * listed gives null, which the blank check in addTransformCondition then tests.
	 */
	private static HashMap<String, String> oldCondToNewCondOperatorMap;
	/**
	 * Maps a predefined context data type to its ${...} variable placeholder; a data type not
	 * listed gives a null variable name.
	 */
	private static HashMap<String, String> predefinedCtxToVariableMap;

	static {
		oldCondToNewCondOperatorMap = new HashMap<>();
		oldCondToNewCondOperatorMap.put("EQ", "equalsIgnoreCase");
		oldCondToNewCondOperatorMap.put("NE", "notEqualsIgnoreCase");
		oldCondToNewCondOperatorMap.put("GT", "greaterThan");
		oldCondToNewCondOperatorMap.put("LT", "lesserThan");

		predefinedCtxToVariableMap = new HashMap<>();
		predefinedCtxToVariableMap.put("USER", "${user}");
		predefinedCtxToVariableMap.put("INBOUND_HTTP_METHOD", "${inboundHttpMethod}");
		predefinedCtxToVariableMap.put("ROUTING_METHOD", "${routingMethod}");
		predefinedCtxToVariableMap.put("MESSAGE_TYPE", "${inboundContentType}");
		predefinedCtxToVariableMap.put("BUILDER_TYPE", "${inboundAccept}");
		predefinedCtxToVariableMap.put("INBOUND_PROTOCOL", "${inboundProtocol}");
		predefinedCtxToVariableMap.put("INBOUND_REQUEST_URI", "${inboundRequestURI}");
		predefinedCtxToVariableMap.put("INBOUND_IP", "${inboundIP}");
		predefinedCtxToVariableMap.put("MEDIATOR_HOSTNAME", "${gatewayHostname}");
		predefinedCtxToVariableMap.put("MEDIATOR_IP", "${gatewayIP}");
		predefinedCtxToVariableMap.put("OPERATION", "${operationName}");

	}

	/**
	 * 
	 * @param oldPolicyAction the context based routing action
	 * @return new {@link PolicyAction}
	 */
	public static PolicyAction migratePolicyAction(PolicyAction oldPolicyAction) {

		PolicyAction newPolicyAction = new PolicyAction();

		newPolicyAction.setId(oldPolicyAction.getId());
		newPolicyAction.setTemplateKey(oldPolicyAction.getTemplateKey());
		newPolicyAction.setParentPolicyId(oldPolicyAction.getParentPolicyId());
		newPolicyAction.setStageKey(oldPolicyAction.getStageKey());
		newPolicyAction.setDescriptions(oldPolicyAction.getDescriptions());
		// Unlike the copied fields above, the name is always replaced with the single English
		// "Conditional Routing".
		newPolicyAction.setNames(Collections.singletonList(InternationalizedString
				.createInternationalizedString("Conditional Routing", Locale.ENGLISH)));
		// The list has to exist before migrateCtxRouting appends to it through getParameters().
		newPolicyAction.setParameters(new ArrayList<>());
		migrateCtxRouting(oldPolicyAction, newPolicyAction);

		return newPolicyAction;
	}

	/**
	 * Keeps the old parameter order: routeTo entries are added as the same objects, contextRules
	 * entries are rebuilt, and any other template key is dropped.
	 */
	private static void migrateCtxRouting(PolicyAction oldPolicyAction, PolicyAction newPolicyAction) {
		for (PolicyActionParameter oldCtxRoutingParams : oldPolicyAction.getParameters()) {
			// A switch on a String throws NullPointerException when the template key is null.
			switch (oldCtxRoutingParams.getTemplateKey()) {
			case "routeTo":
				newPolicyAction.getParameters().add(oldCtxRoutingParams);
				break;
			case "contextRules":
				newPolicyAction.getParameters().add(migrateContextRules(oldCtxRoutingParams));
				break;
			}

		}

	}

	/**
	 * Builds a rule with name and routeTo passed through in input order, followed by one
	 * transformationConditions block as the last parameter.
	 */
	private static PolicyActionParameter migrateContextRules(PolicyActionParameter oldCtxRoutingParams) {
		PolicyActionParameter newContextRule = new PolicyActionParameter();
		newContextRule.setTemplateKey(oldCtxRoutingParams.getTemplateKey());
		newContextRule.setParameters(new ArrayList<>());
		// Stays "" when the rule has no contextConditionOperator; if several appear, the last one
		// wins.
		String oldContextConditionOperator = "";
		List<ContextCondition> oldContextConditionList = new ArrayList<>();
		for (PolicyActionParameter oldCtxRulesParam : oldCtxRoutingParams.getParameters()) {
			switch (oldCtxRulesParam.getTemplateKey()) {
			case "name":
			case "routeTo":
				newContextRule.getParameters().add(oldCtxRulesParam);
				break;
			case "contextConditionOperator":
				// Only the first value is read, so an empty values list throws
				// IndexOutOfBoundsException.
				oldContextConditionOperator = oldCtxRulesParam.getValues().get(0);
				break;
			case "contextCondition":
				oldContextConditionList.add(createContextConditionModel(oldCtxRulesParam));
				break;
			}
		}
		PolicyActionParameter newTransformCondition = migrateContextCondition(oldContextConditionList,
				oldContextConditionOperator);
		newContextRule.getParameters().add(newTransformCondition);

		return newContextRule;
	}

	private static PolicyActionParameter migrateContextCondition(List<ContextCondition> oldContextConditionList,
			String oldContextConditionOperator) {
		// Emits logicalConnector as the first child, then one transformationCondition per usable
		// condition, in list order.
		PolicyActionParameter transformationConditions = new PolicyActionParameter();
		transformationConditions.setTemplateKey("transformationConditions");
		transformationConditions.setParameters(new ArrayList<>());
		PolicyActionParameter logicalConnector = new PolicyActionParameter();
		logicalConnector.setTemplateKey("logicalConnector");
		// For example, "and" becomes "AND"; a missing operator gives an empty connector value.
		logicalConnector.setValues(Collections.singletonList(oldContextConditionOperator.toUpperCase()));
		transformationConditions.getParameters().add(logicalConnector);
		for (ContextCondition contextCondition : oldContextConditionList) {
			PolicyActionParameter transformCondition = addTransformCondition(contextCondition);
			// Conditions that addTransformCondition rejects are skipped, so the block may hold
			// only the connector.
			if (transformCondition == null) {
				continue;
			}
			transformationConditions.getParameters().add(transformCondition);
		}

		return transformationConditions;

	}

	/**
	 * Chooses the variable, value and operator by conditionVariable. An unmatched variable leaves
	 * all three as empty strings for the blank check.
	 */
	private static PolicyActionParameter addTransformCondition(ContextCondition contextCondition) {
		String variableName = "";
		String variableValue = "";
		String operator = "";

		switch (contextCondition.getConditionVariable()) {

		case "Consumer":
			variableName = "${request.application.id}";
			variableValue = contextCondition.getConditionValue();
			// Consumer conditions always use "equals" and ignore the old operator.
			operator = "equals";
			break;
		case "Date":
			variableName = "${date}";
			variableValue = contextCondition.getConditionValue();
			operator = oldCondToNewCondOperatorMap.get(contextCondition.getConditionOperator());
			break;
		case "Time":
			variableName = "${time}";
			// Concatenated without padding, e.g. hour "9" and minute "5" give "9:5".
			variableValue = contextCondition.getHour() + ":" + contextCondition.getMinute();
			operator = oldCondToNewCondOperatorMap.get(contextCondition.getConditionOperator());
			break;
		case "predefined":
			variableName = predefinedCtxToVariableMap.get(contextCondition.getConditionDataType());
			variableValue = contextCondition.getConditionValue();
			operator = oldCondToNewCondOperatorMap.get(contextCondition.getConditionOperator());
			break;
		case "custom":
			variableName = getVariableName(contextCondition.getConditionKey());
			variableValue = contextCondition.getConditionValue();
			operator = oldCondToNewCondOperatorMap.get(contextCondition.getConditionOperator());
			break;
		case "IPV4":
		case "IPV6":
			variableName = "${inboundIP}";
			variableValue = contextCondition.getFromIp() + "-" + contextCondition.getToIp();
			operator = "range";
			break;
		}
		// If any part is blank by CollectionUtils.isBlank, the whole condition yields null and its
		// caller skips it.
		if (CollectionUtils.isBlank(variableName) || CollectionUtils.isBlank(variableValue)
				|| CollectionUtils.isBlank(operator)) {
			return null;
		}
		return createTransformationCondition(variableName, variableValue, operator);

	}

	/**
	 * Wraps the key in ${...}: "mx:foo" gives "${foo}", "PROTOCOL_HEADERS[Accept]" gives
	 * "${request.headers.Accept}", and any other prefix gives "${}".
	 */
	private static String getVariableName(String conditionKey) {
		StringBuilder sb = new StringBuilder();
		sb.append("${");
		if (conditionKey.startsWith("mx:")) {
			sb.append(conditionKey.substring(3));
		} else if (conditionKey.startsWith("PROTOCOL_HEADERS")) {
			sb.append("request.headers.");
			sb.append(conditionKey.replace("PROTOCOL_HEADERS[", ""));
			// Removes the closing "]" that the replace left behind, e.g. "request.headers.Accept]"
			// becomes "request.headers.Accept".
			sb.deleteCharAt(sb.length() - 1);
		} else if (conditionKey.startsWith("SOAP_HEADERS")) {
			sb.append("soapHeaders");
			// "SOAP_HEADERS" is 12 characters long, so "SOAP_HEADERS[x]" leaves "[x]" and ends up
			// as "${soapHeaders[x]}".
			sb.append(conditionKey.substring(12));
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Reads the first value of each child parameter into the matching field; a repeated key
	 * overwrites the earlier one, and unknown keys are ignored.
	 */
	private static ContextCondition createContextConditionModel(PolicyActionParameter oldCtxConditionParam) {
		ContextCondition contextCondition = new ContextCondition();
		for (PolicyActionParameter oldCtxCondition : oldCtxConditionParam.getParameters()) {
			// Read before the switch, so every child, even one with an unknown key, must have at
			// least one value.
			String value = oldCtxCondition.getValues().get(0);
			switch (oldCtxCondition.getTemplateKey()) {
			case "conditionVariable":
				contextCondition.setConditionVariable(value);
				break;
			case "conditionValue":
				contextCondition.setConditionValue(value);
				break;
			case "conditionOperator":
				contextCondition.setConditionOperator(value);
				break;
			case "conditionDataType":
				contextCondition.setConditionDataType(value);
				break;
			case "fromIp":
				contextCondition.setFromIp(value);
				break;
			case "toIp":
				contextCondition.setToIp(value);
				break;
			case "conditionKey":
				contextCondition.setConditionKey(value);
				break;
			case "hour":
				contextCondition.setHour(value);
				break;
			case "minute":
				contextCondition.setMinute(value);
				break;
			}
		}
		return contextCondition;
	}

	private static PolicyActionParameter createTransformationCondition(String variableName, String variableValue,
			String operator) {

		PolicyActionParameter transformationCondition = new PolicyActionParameter();
		// Children are added in the order variable, operator, value.
		transformationCondition.setTemplateKey("transformationCondition");
		transformationCondition.setParameters(new ArrayList<>());
		transformationCondition.getParameters()
				.add(createPolicyActionParam("transformationVariable", variableName));
		transformationCondition.getParameters()
				.add(createPolicyActionParam("transformationConditionOperator", operator));
		transformationCondition.getParameters()
				.add(createPolicyActionParam("transformationConditionValue", variableValue));
		return transformationCondition;
	}

	/**
	 * Builds a leaf parameter that carries one value and no child parameters.
	 */
	private static PolicyActionParameter createPolicyActionParam(String templateKey, String value) {
		PolicyActionParameter policyActionParameter = new PolicyActionParameter();
		policyActionParameter.setTemplateKey(templateKey);
		policyActionParameter.setValues(Collections.singletonList(value));

		return policyActionParameter;
	}

	/**
	 * Flat holder for one parsed old condition; fields whose keys were absent stay null.
	 */
	public static class ContextCondition {

		private String conditionVariable;
		private String conditionValue;
		private String conditionOperator;
		private String conditionDataType;
		private String fromIp;
		private String toIp;
		private String conditionKey;
		private String hour;
		private String minute;

		public String getConditionVariable() {
			return conditionVariable;
		}

		public void setConditionVariable(String conditionVariable) {
			this.conditionVariable = conditionVariable;
		}

		public String getConditionValue() {
			return conditionValue;
		}

		public void setConditionValue(String conditionValue) {
			this.conditionValue = conditionValue;
		}

		public String getConditionOperator() {
			return conditionOperator;
		}

		public void setConditionOperator(String conditionOperator) {
			this.conditionOperator = conditionOperator;
		}

		public String getConditionDataType() {
			return conditionDataType;
		}

		public void setConditionDataType(String conditionDataType) {
			this.conditionDataType = conditionDataType;
		}

		public String getFromIp() {
			return fromIp;
		}

		public void setFromIp(String fromIp) {
			this.fromIp = fromIp;
		}

		public String getToIp() {
			return toIp;
		}

		public void setToIp(String toIp) {
			this.toIp = toIp;
		}

		public String getConditionKey() {
			return conditionKey;
		}

		public void setConditionKey(String conditionKey) {
			this.conditionKey = conditionKey;
		}

		public String getHour() {
			return hour;
		}

		public void setHour(String hour) {
			this.hour = hour;
		}

		public String getMinute() {
			return minute;
		}

		public void setMinute(String minute) {
			this.minute = minute;
		}
	}

}
