/*
 * Turns a policy action into the mediator for a custom extension step. createMediator reads
 * optional namespace tuples and the action selector, then builds one condition mediator through
 * constructTransformationConditions that both branches share. When the selector is
 * "customVariable", constructCustomVariable returns a CustomVariablesMediator. Otherwise a
 * CustomExtensionMediator is assembled from request payload, header and query transformations, a
 * runtime callout config, an optional response transformation and the namespaces. Variable
 * resolution is switched on when an AWS Lambda function name or an external endpoint URL contains
 * "${".
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.policy.scope.LogicalOperator;
import com.zallador.pg.common.VariableUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.TransformationConditionMediator;
import com.zallador.pg.mediators.custom.extension.CustomExtensionMediator;
import com.zallador.pg.mediators.custom.extension.CustomVariablesMediator;
import com.zallador.pg.mediators.custom.extension.callout.model.AWSLambdaCalloutConfig;
import com.zallador.pg.mediators.custom.extension.callout.model.ExternalCallout;
import com.zallador.pg.mediators.custom.extension.callout.model.ICustomExtensionRuntimeConfig;
import com.zallador.pg.mediators.custom.extension.factory.CustomExtensionRuntimeFactory;
import com.zallador.pg.mediators.custom.extension.response.ResponseTransformConfig;
import com.zallador.pg.mediators.routing.AndMediator;
import com.zallador.pg.mediators.routing.LogicalMediator;
import com.zallador.pg.mediators.routing.OrMediator;
import com.zallador.pg.mediators.variables.factory.CommonVariablesParametersFactory;
import com.zallador.pg.mediators.variables.transformation.ITransformationConfig;
import com.zallador.pg.mediators.variables.transformation.TupleConfiguration;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.synapse.Mediator;

/**
 * Mediator Factory for building CustomExtension mediator
 */
public class CustomExtensionMediatorFactory extends PolicyActionMediatorFactory {
	
	/**
	 * Logging resources under the policy management facility; in this class they only log and
	 * localize message 0004.0090 when custom variables are missing.
	 */
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(CustomExtensionMediatorFactory.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
	
	/**
	 * Parameter IDs for the request payload configuration and for the optional response
	 * transformation parameter.
	 */
	private static final String REQUEST_PROCESSING = "customExtensionRequestProcessing";
	private static final String RESPONSE_PROCESSING = "customExtensionResponseProcessing";
	
	/**
	 * ID of the parameter whose children are read as namespace/prefix/uri tuples into
	 * namespaceMap.
	 */
	public static final String TRANSFORMATION_METADATA = "transformationMetadata";

	public static final String NAMESPACE = "namespace";
	public static final String PREFIX = "prefix";
	public static final String URI = "uri";

	/**
	 * The selector parameter; only the exact value of ACTION_CUSTOM_VARIABLE routes to the custom
	 * variables path.
	 */
	public static final String POLICY_PARAM_ACTION ="customExtensionAction";
	public static final String ACTION_CUSTOM_VARIABLE="customVariable";

	/**
	 * Tuple names used by constructCustomVariable to read variable/value pairs from the
	 * customVariables parameter.
	 */
	public static final String POLICY_PARAM_CUSTOM_VARIABLES = "customVariables";
	public static final String POLICY_PARAM_CUSTOM_VARIABLE = "customVariable";
	public static final String POLICY_PARAM_VARIABLE = "variable";
	public static final String POLICY_PARAM_VALUE = "value";
	public static final String MESSAGE_KEY_0004_0090 = "0004.0090";

	/**
	 * This method constructs an instance of Mediator based on the provided PolicyAction.
	 * This creates an instance of {@link com.zallador.pg.mediators.custom.extension.CustomExtensionMediator},
	 * or a {@link CustomVariablesMediator} when the action is a custom variable action.
	 * @param action the policy action
	 * @return the constructed mediator
	 */
	@Override
	public Mediator createMediator(PolicyAction action) {
		
		// namespaceMap stays null when this parameter is absent, and null is then passed on to the
		// runtime factory and the custom variables mediator.
		PolicyActionParameter transformationMetadata = ConvertorHelper.getPolicyParameter(TRANSFORMATION_METADATA,
				action.getParameters());
		
		Map<String, String> namespaceMap = null;
		if (null != transformationMetadata) {
			namespaceMap = new TupleConfiguration.Builder().getTuples(transformationMetadata, 
					NAMESPACE, PREFIX, URI);
		}

		PolicyActionParameter actionParameter = ConvertorHelper.getPolicyParameter(POLICY_PARAM_ACTION,
				action.getParameters());
		// With no selector parameter the value stays null, and because the constant is on the left
		// of equals, null or any other value falls through to the extension path.
		String customExtensionAction = null;
		if (null != actionParameter) {
			customExtensionAction = ConvertorHelper.getValue(actionParameter.getValues());
		}

		// Built before the branch so that either mediator type gets the same condition gating; it
		// is null when no logical connector is configured.
		LogicalMediator logicalMediator = constructTransformationConditions(action);
		if(ACTION_CUSTOM_VARIABLE.equals(customExtensionAction)) {
			return constructCustomVariable(action, namespaceMap, logicalMediator);
		}
		// Request transformations are added in a fixed order: payload first, then headers, then
		// query parameters.
		List<ITransformationConfig> allTransformations= new ArrayList<>();

		CommonVariablesParametersFactory commonVariablesParametersFactory = new CommonVariablesParametersFactory();
		allTransformations.add(commonVariablesParametersFactory
				.buildPayloadConfiguration(action.getParameters(), REQUEST_PROCESSING));
		allTransformations.add(commonVariablesParametersFactory.buildHeadersConfiguration(action.getParameters()));
		allTransformations.add(commonVariablesParametersFactory.buildQueryParamConfiguration(action.getParameters()));
		
		CustomExtensionRuntimeFactory runtimeFactory = new CustomExtensionRuntimeFactory();
		// extract/build callout template name and its configuration 
		ICustomExtensionRuntimeConfig config = runtimeFactory.createRuntimeConfig(action,namespaceMap);
		CustomExtensionMediator mediator = new CustomExtensionMediator(config);
		// configure in case of AWS Lambda
		if ("awsLambda".equalsIgnoreCase(config.getConfigKey())){
			AWSLambdaCalloutConfig awsConfig = (AWSLambdaCalloutConfig) config;
			// to build aws lambda configuration
			awsConfig.buildAWSLambda();
			// A function name such as "${fn}" contains "${" and turns on variable resolution; a
			// plain name leaves the flag unchanged.
			if(awsConfig.getFunctionName().contains("${")){
				mediator.setResolveVariables(true);
			}
		} else if("externalEndpoint".equalsIgnoreCase(config.getConfigKey()))
		{
			// The external endpoint case gets the same check on the endpoint URL; config keys
			// other than these two never set the flag.
			ExternalCallout externalCallout=(ExternalCallout)config;
			if(externalCallout.getEndpointurl().contains("${")){
				mediator.setResolveVariables(true);
			}
		}
		mediator.setRequestTransformationConfigs(allTransformations);
		mediator.setLogicalMediator(logicalMediator);	
		
		PolicyActionParameter responseParameter = ConvertorHelper.getPolicyParameter(RESPONSE_PROCESSING,
				action.getParameters());
		// The response transformation is set only when its parameter exists, and the builder reads
		// copy-entire-response, abort-on-failure and the transformations all from that one
		// parameter.
		if(responseParameter != null){
			ResponseTransformConfig responseTranformConfig = new ResponseTransformConfig.Builder()
					.withCopyEntireResponse(responseParameter)
					.withAbortInCaseOfFailure(responseParameter)
					.withTransformations(responseParameter)
					.build();
			mediator.setResponseTransformation(responseTranformConfig);
		}
		// Namespaces are set only when metadata was present, so the mediator never receives a null
		// map from here.
		if (null != namespaceMap) {
			mediator.setNamespaces(namespaceMap);
		}
		return mediator;
	}

	/**
	 * Fails with a RuntimeException carrying message 0004.0090 when the customVariables parameter
	 * is absent or yields no tuples, checks each variable name, then passes the namespace map
	 * (possibly null) and the condition mediator to the new mediator.
	 */
	private CustomVariablesMediator constructCustomVariable(PolicyAction action, Map<String, String> namespaceMap, LogicalMediator logicalMediator) {
		PolicyActionParameter customVariables = ConvertorHelper.getPolicyParameter(POLICY_PARAM_CUSTOM_VARIABLES, action.getParameters());
		if(null == customVariables) {
			LOG_RES.logger().info(MESSAGE_KEY_0004_0090);
			throw new RuntimeException(LOG_RES.getLocalizedMessage(MESSAGE_KEY_0004_0090));
		}

		Map<String, String> customVariablesMap = new TupleConfiguration.Builder()
				.getTuples(customVariables, POLICY_PARAM_CUSTOM_VARIABLE, POLICY_PARAM_VARIABLE, POLICY_PARAM_VALUE);

		if(customVariablesMap.isEmpty()) {
			LOG_RES.logger().info(MESSAGE_KEY_0004_0090);
			throw new RuntimeException(LOG_RES.getLocalizedMessage(MESSAGE_KEY_0004_0090));
		}

		// Every variable name goes through VariableUtils.validateCustomVariableName before any
		// mediator is created.
		for (String variable : customVariablesMap.keySet()) {
			VariableUtils.validateCustomVariableName(variable);
		}

		CustomVariablesMediator mediator = new CustomVariablesMediator();
		mediator.setCustomVariablesMap(customVariablesMap);
		mediator.setNsMap(namespaceMap);
		mediator.setLogicalMediator(logicalMediator);

		return mediator;

	}

	/*
	 * Takes request as input and constructs Mediator instances for each transformation condition.
	 * returns null in case there is no logical connector in the request.
	 */
	private LogicalMediator constructTransformationConditions(PolicyAction action) {
		// Each "transformationCondition" parameter becomes one TransformationConditionMediator
		// from its variable, operator and optional value, and the logical connector decides how
		// they are combined.
		List<PolicyActionParameter> parameters =  action.getParameters();
		List<PolicyActionParameter> conditions = ConvertorHelper.getAllPolicyParametersByID("transformationCondition", parameters);
		List<Mediator> conditionMediators = new ArrayList<>();
		for (PolicyActionParameter condition : conditions) {
			List<PolicyActionParameter> childParams = condition.getParameters();
			// Variable and operator are each taken from the first value of their child parameter;
			// the variable is trimmed, the operator is not.
			String variable = ConvertorHelper.getPolicyParameterByID("transformationVariable", childParams).getValues().get(0).trim();
			String operator = ConvertorHelper.getPolicyParameterByID("transformationConditionOperator", childParams).getValues().get(0);
			String value = null;
			PolicyActionParameter conditionValueParam = ConvertorHelper.getPolicyParameterByID("transformationConditionValue", childParams);
			// The value stays null when the child parameter is absent or has no values, and is
			// trimmed otherwise.
			if (null != conditionValueParam && null != conditionValueParam.getValues() && !conditionValueParam.getValues().isEmpty()) {
				value = conditionValueParam.getValues().get(0).trim();
			}
			conditionMediators.add(new TransformationConditionMediator(variable, operator, value));
		}
		// The connector is searched for at every parameter level, not only among the top-level
		// parameters.
		PolicyActionParameter logicalPolicyActionParameter = ConvertorHelper.getPolicyParameterByIDAtAllLevels("logicalConnector", parameters);
		if(null != logicalPolicyActionParameter && null != logicalPolicyActionParameter.getValues() && !logicalPolicyActionParameter.getValues().isEmpty()){
			String logicalConnector = logicalPolicyActionParameter.getValues().get(0);
			// Only the exact string "AND" yields an AndMediator; any other non-empty value, such
			// as "OR" or "and", yields an OrMediator.
			if (LogicalOperator.AND.name().equals(logicalConnector)) {
				AndMediator andMediator = new AndMediator();
				andMediator.addAll(conditionMediators);
				return  andMediator;
			} else{
				OrMediator orMediator = new OrMediator();
				orMediator.addAll(conditionMediators);
				return orMediator;
			}
		}
		// Without a usable connector the method returns null, so callers get no condition mediator
		// even if conditions were listed.
		return null;
	}

}
