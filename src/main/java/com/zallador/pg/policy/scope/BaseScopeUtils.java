package com.zallador.pg.policy.scope;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.policy.GlobalPolicyAPIMethodIndex;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.api.model.policy.scope.AttributeNames;
import com.zallador.apigateway.api.model.policy.scope.LogicalOperator;
import com.zallador.apigateway.api.model.policy.scope.Scope;
import com.zallador.apigateway.api.model.policy.scope.ScopeCondition;
import com.zallador.apigateway.api.model.policy.scope.ScopeConditionType;
import com.zallador.apigateway.api.model.policy.scope.ScopeResult;
import com.zallador.apigateway.api.model.policy.template.PolicyActionOccurrence;
import com.zallador.apigateway.api.model.policy.template.PolicyActionTemplate;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.BaseGlobalPolicyUtils;
import com.zallador.pg.policy.IPolicyManager;
import com.zallador.pg.policy.scope.attribute.AttributeEvaluatorInstanceFactory;
import com.zallador.pg.policy.scope.filter.BaseAttributeEvaluator;
import com.zallador.pg.policy.scope.filter.BaseHttpMethodEvaluator;
import com.zallador.pg.scope.APIPolicyIndex;
import com.zallador.pg.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Provides utility methods for operations on scope objects.
 *
 */
public final class BaseScopeUtils {

	/**
	 * Log entries from this class are attributed to BaseScopeEvaluator, not to BaseScopeUtils.
	 */
	public static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
	    .getLoggingResources(BaseScopeEvaluator.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
	public static final ILogger LOGGER = LOG_RES.logger();

	private BaseScopeUtils() {
	}

	/**
	 * Process the filters added for the scope like "applicable attribute",
	 * "applicable API types" etc. Methods of the APIs registered with applicable
	 * application types (for example, "REST", "SOAP" etc) and with
	 * applicable attribute names (for example, "GET", "POST" etc) are calculated
	 * and retained. These "method level" APIs are further used at the call time,
	 * i.e., based on the initial API list and the scope for the policy, we can
	 * find out the applicable method level APIs. This way the policy has two
	 * filters - scope and method and hence we need to evaluate the method level
	 * API execution as well along with scope level API filters.
	 *
	 * @param apis  List<{@link GatewayAPI}>
	 * @param scope {@link Scope}
	 * @return ScopeResult
	 */
	public static ScopeResult processFilters(final List<GatewayAPI> apis, final Scope scope) {
		ScopeCondition httpMethodAttributes = null;

		LOGGER.debugString(() -> "Finding HTTP METHOD Filter in scope condition");
		// Only the first HTTP_METHOD condition is used. Any later HTTP_METHOD conditions in the
		// same scope are ignored here.
		if (CollectionUtils.neitherNullNorEmpty(scope.getScopeConditions())) {
			Optional<ScopeCondition> scopeCondition = scope.getScopeConditions().stream()
			    .filter(x -> x.getFilterType() == ScopeConditionType.HTTP_METHOD).findFirst();
			if (scopeCondition.isPresent()) {
				LOGGER.debugString(() -> "Found HTTP METHOD Filter in scope condition");
				httpMethodAttributes = scopeCondition.get();
			}
		}

		final ScopeResult result = scope.getResult();

		// A REST type without an HTTP_METHOD condition adds no APIs. Service types other than
		// REST, ODATA and SOAP are skipped.
		for (final ServiceType apiType : scope.getApplicableAPITypes()) {
			if (apiType == ServiceType.REST && httpMethodAttributes != null) {
				for (Attribute httpMethodAttribute : httpMethodAttributes.getAttributes()) {
					LOGGER.debugString(
							() -> "API Type is - " + apiType + ", evaluation http method - " + httpMethodAttribute.getAttributeName());
					// The display name is upper-cased with Locale.US so the case mapping does not
					// depend on the default locale. A name that is not a MethodType constant makes
					// valueOf throw IllegalArgumentException.
					final BaseHttpMethodEvaluator httpMethodEvaluator = AttributeEvaluatorInstanceFactory
							.getHttpMethodEvaluator(apiType, MethodType.valueOf(httpMethodAttribute.getAttributeName().getDisplayName().toUpperCase(Locale.US)));
					if (httpMethodEvaluator != null) {
						LOGGER.debugString(() -> "Evaluator found ");
						addAssociatedAPIs(apis, scope, apiType, httpMethodAttribute, httpMethodEvaluator);
					}
				}
			} else if (apiType == ServiceType.ODATA || apiType == ServiceType.SOAP) {
				LOGGER.debugString(() -> "API Type is - " + apiType);
				// SOAP and ODATA use one evaluator per service type with no HTTP method, so both
				// the method and the attribute are null.
				final BaseHttpMethodEvaluator evaluator = AttributeEvaluatorInstanceFactory
						.getHttpMethodEvaluator(apiType, null);
				if (evaluator != null) {
					LOGGER.debugString(() -> "Evaluator found ");
					addAssociatedAPIs(apis, scope, apiType, null,
							evaluator);
				}
			}
		}
		// This runs after the loop, so the API id list reflects every evaluator that ran. If the
		// index map or its applicable APIs are null, the existing id list is kept unchanged.
		GlobalPolicyAPIMethodIndex apiMethodIndexMap = result.getApiMethodIndexMap();
		if(apiMethodIndexMap != null && apiMethodIndexMap.getApplicableApis() != null)
			result.setApiIdList(new CopyOnWriteArrayList<>(apiMethodIndexMap.getApplicableApis().keySet()));
		return result;
	}

	/**
	 * Helper method to associate a scope level API with an appropriate method level API.
	 * 
	 */
	private static void addAssociatedAPIs(final List<GatewayAPI> apis, final Scope scope, final ServiceType apiType,
			final Attribute httpMethod, final BaseHttpMethodEvaluator httpMethodEvaluator) {
	    // The API type is matched case-insensitively against the enum name, so "rest" and "REST"
	    // both select REST.
	    httpMethodEvaluator.addAssociatedAPIs(httpMethod, apis.stream()
			.filter(api -> api.getType().equalsIgnoreCase(apiType.name()))
			.collect(Collectors.toList()), scope);
    }

	/**
	 * Evaluate if the API matches the Scope Conditions.
	 *
	 * @param scope                  {@link Scope}
	 * @param api                    {@link GatewayAPI}
	 * @param otherAttributeValues Map of Attribute name key and an object with
	 *                             attribute value.
	 * @return boolean value, true for matching the scope condition, false for
	 *         not matching with the scope condition.
	 */
	public static boolean evaluateAPIAgainstScope(final Scope scope, final GatewayAPI api, Map<AttributeNames, Object> otherAttributeValues) {

		// Here the type is matched case-sensitively with toString(), unlike the filter in
		// addAssociatedAPIs.
		final Optional<ServiceType> findFirst = scope.getApplicableAPITypes().stream()
		    .filter(x -> x.toString().equals(api.getType())).findFirst();
		if (!findFirst.isPresent()) {
			return false;
		}

		// An empty map lets tag attributes find no value and be skipped, where a null map would
		// throw in getAttributeEvaluator.
		if (otherAttributeValues == null) {
			otherAttributeValues = new HashMap<>();
		}

		// Any connector other than AND is treated as OR. AND returns false at the first failing
		// condition, and OR returns true at the first match. With no evaluated conditions the
		// result is true. With OR and no match it is false.
		final boolean isAndOperation = scope.getLogicalConnector() == LogicalOperator.AND;
		boolean apiMatchScopeCondition = true;

		if (scope.getScopeConditions() != null) {
			for (final ScopeCondition condition : scope.getScopeConditions()) {
				// HTTP method filtering is handled in processFilters, so it is not evaluated per
				// API here.
				if (condition.getFilterType() == ScopeConditionType.HTTP_METHOD) {
					continue;
				}
				apiMatchScopeCondition = isAPIMatchScopeCondition(condition, api, otherAttributeValues);
				if (isAndOperation) {
					if (!apiMatchScopeCondition) {
						return false;
					}
				} else {
					if (apiMatchScopeCondition) {
						return apiMatchScopeCondition;
					}
				}
			}
		}
		return apiMatchScopeCondition;
	}

	/**
	 * Evaluate if the API matches the Scope Condition.
	 *
	 * @param condition              {@link ScopeCondition}
	 * @param api                    {@link GatewayAPI}
	 * @param otherAttributeValues Map of Attribute name key and an object with
	 *                             attribute value.
	 * @return boolean value, true if API matches scope condition else false.
	 */
	private static boolean isAPIMatchScopeCondition(final ScopeCondition condition, final GatewayAPI api,
	    final Map<AttributeNames, Object> otherAttributeValues) {

		// Attributes without an evaluator are skipped and leave the result as it is. If every
		// attribute is skipped, the condition counts as matched.
		final boolean isAndOperation = condition.getLogicalConnector() == LogicalOperator.AND;
		boolean evaluateOperationResult = true;

		for (final Attribute attribute : condition.getAttributes()) {
			final BaseAttributeEvaluator<?> attributeEvaluator = AttributeEvaluatorInstanceFactory
			    .getAttributeEvaluator(attribute, api, otherAttributeValues);
			if (attributeEvaluator == null) {
				continue;
			}
			final IOperationEvaluator operationEvaluator = AttributeEvaluatorInstanceFactory
			    .getOperationEvaluator(attribute.getOperation());
			if (operationEvaluator == null) {
				// One unknown operator aborts the whole scope evaluation with this exception.
				throw new IllegalArgumentException("Invalid Operator - " + attribute.getOperation());
			}
			evaluateOperationResult = operationEvaluator.evaluateOperation(attribute, attributeEvaluator);
			if (isAndOperation && !evaluateOperationResult) {
				return false;
			} else if (!isAndOperation && evaluateOperationResult) {
				return true;
			}
		}

		return evaluateOperationResult;
	}
	
	/**
	 * Collects the actions of every active global policy that applies to this API, resource and
	 * method, grouped by template key, then merges them into map. For a key with existing [a] and
	 * global [b], a template allowing multiple occurrences gives [a, b]; any other template gives
	 * [b]. A null globalPolicies leaves map unchanged.
	 */
	public static void addGlobalPolicyToMethod(Map<String, List<PolicyAction>> map, final String apiId,
		    final String globalPolicyApiMethodKey, final String resource, final String methodName, final APIPolicyIndex index, IPolicyManager policyManager, Set<String> globalPolicies) {
		Map<String, List<PolicyAction>> currentPolicyEnforcements = new HashMap<String, List<PolicyAction>>();

		if(globalPolicies != null) {
			// collecting all the enforcements that are applicable to the current policy
			for(String scopedPolicy : globalPolicies) {
				Policy policy = policyManager.getPolicy(scopedPolicy);
				// Policy ids the manager does not know are skipped.
				if(policy == null)
					continue;
				boolean isActive = policy.isActive();
				boolean isGlobalPolicyApplicable = BaseGlobalPolicyUtils.isGlobalPolicyApplicable(scopedPolicy, apiId, resource, methodName);
	
				// if policy is active and applicable to this api/method in all
				// other scopes.
				if(isActive && isGlobalPolicyApplicable) {
					List<String> policyActions = policy.getPolicyActions();
					for(String policyAction : policyActions) {
						PolicyAction policyActionObj = policyManager.getPolicyAction(policyAction);
						// we divide the enforcements based on their template
						// key.
						String policyActionTemplateKey = policyActionObj.getTemplateKey();
						// Actions from different policies that share a template key are gathered
						// into one list before merging.
						currentPolicyEnforcements.computeIfAbsent(policyActionTemplateKey,
						    k -> new CopyOnWriteArrayList<>());
						currentPolicyEnforcements.get(policyActionTemplateKey).add(policyActionObj);
					}
					// index is optional. When it is null, only map is updated.
					if(index != null) {
						// Add the global policy to the index. This is
						// done to keep track of global policies that are
						// applicable to an api and a method.
						index.addToScope(PolicyScope.GLOBAL, globalPolicyApiMethodKey, scopedPolicy);
					}
				}
			}
			// Merging happens after all policies are collected, so a single-occurrence key is
			// replaced once with the combined list instead of once per policy.
			for(Map.Entry<String, List<PolicyAction>> entry : currentPolicyEnforcements.entrySet()) {
				String templateKeyFromCurrentEnforcement = entry.getKey();
				PolicyActionTemplate paTemplate = policyManager.getPolicyActionTemplate(templateKeyFromCurrentEnforcement);
				if(paTemplate.getOccurence() == PolicyActionOccurrence.multiple) {
					map.computeIfAbsent(templateKeyFromCurrentEnforcement,
					    k -> new CopyOnWriteArrayList<>());
					map.get(templateKeyFromCurrentEnforcement).addAll(entry.getValue());
				} else {
					map.put(templateKeyFromCurrentEnforcement, entry.getValue());
				}
			}
		}
		
	}
}
