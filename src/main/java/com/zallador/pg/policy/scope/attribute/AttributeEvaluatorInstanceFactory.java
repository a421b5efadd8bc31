package com.zallador.pg.policy.scope.attribute;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.api.model.policy.scope.AttributeNames;
import com.zallador.apigateway.api.model.policy.scope.Operator;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.pg.policy.scope.IOperationEvaluator;
import com.zallador.pg.policy.scope.filter.BaseAttributeEvaluator;
import com.zallador.pg.policy.scope.filter.BaseHttpMethodEvaluator;
import com.zallador.pg.policy.scope.operation.ContainsOperator;
import com.zallador.pg.policy.scope.operation.EndsWithOperator;
import com.zallador.pg.policy.scope.operation.EqualsOperator;
import com.zallador.pg.policy.scope.operation.GreaterThanOperator;
import com.zallador.pg.policy.scope.operation.LessThanOperator;
import com.zallador.pg.policy.scope.operation.NotContainsOperator;
import com.zallador.pg.policy.scope.operation.NotEqualsOperator;
import com.zallador.pg.policy.scope.operation.NotStartsWithOperator;
import com.zallador.pg.policy.scope.operation.StartsWithOperator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Factory class creates the instances of Attribute evaluator, Operation evaluator, and HTTP method evaluator.
 * 
 */
public final class AttributeEvaluatorInstanceFactory {

	/**
	 * Both maps are filled once in the static block and never modified afterwards. Callers receive
	 * these shared instances, not new ones.
	 */
	private static final Map<MethodType, BaseHttpMethodEvaluator> REST_METHOD_EVALUATOR_HASH_MAP;
	private static final Map<ServiceType, BaseHttpMethodEvaluator> API_METHOD_EVALUATOR_HASH_MAP;
	
	static {
		REST_METHOD_EVALUATOR_HASH_MAP = new HashMap<>();
		// Each REST evaluator gets the Path getter for its verb together with the verb itself.
		REST_METHOD_EVALUATOR_HASH_MAP.put(MethodType.GET, new RESTMethodEvaluator(Path::getGet, MethodType.GET));
		REST_METHOD_EVALUATOR_HASH_MAP.put(MethodType.POST, new RESTMethodEvaluator(Path::getPost, MethodType.POST));
		REST_METHOD_EVALUATOR_HASH_MAP.put(MethodType.PUT, new RESTMethodEvaluator(Path::getPut, MethodType.PUT));
		REST_METHOD_EVALUATOR_HASH_MAP.put(MethodType.PATCH, new RESTMethodEvaluator(Path::getPatch, MethodType.PATCH));
		REST_METHOD_EVALUATOR_HASH_MAP.put(MethodType.DELETE, new RESTMethodEvaluator(Path::getDelete, MethodType.DELETE));
		REST_METHOD_EVALUATOR_HASH_MAP.put(MethodType.HEAD, new RESTMethodEvaluator(Path::getHead, MethodType.HEAD));

		API_METHOD_EVALUATOR_HASH_MAP = new HashMap<>();
		// ODATA uses the base evaluator directly, while SOAP has its own subclass.
		API_METHOD_EVALUATOR_HASH_MAP.put(ServiceType.ODATA, new BaseHttpMethodEvaluator());
		API_METHOD_EVALUATOR_HASH_MAP.put(ServiceType.SOAP, new SOAPOperationEvaluator());
	}

	private AttributeEvaluatorInstanceFactory() {
	}
	
	/**
	 * Get the appropriate instance of attribute evaluator 
	 * based on the attribute name. 
	 * 
	 * @param attribute {@link Attribute}
	 * @param api {@link GatewayAPI}
	 * @param otherAttributeValue Map of Attribute name key and an object with
	 *                            attribute value. This is required when multiple
	 *                            attributes have values in same scope condition.
	 *
	 * @return {@link BaseAttributeEvaluator}
	 */
	public static BaseAttributeEvaluator<?> getAttributeEvaluator(final Attribute attribute, final GatewayAPI api,
	    final Map<AttributeNames, Object> otherAttributeValue) {

		// Name, description and version are read from the API. Tag values come only from
		// otherAttributeValue, and a missing entry returns null, which callers treat as "skip this
		// attribute". A value that is not a List fails the cast with ClassCastException, but
		// element types are not checked.
		switch (attribute.getAttributeName()) {
		case API_NAME:
			return new APINameEvaluator(api);
		case API_DESCRIPTION:
			return new APIDescriptionEvaluator(api);
		case API_VERSION:
			return new APIVersionEvaluator(api);
		case API_TAG:
			Object tags = otherAttributeValue.get(AttributeNames.API_TAG);
			return tags == null ? null : new TagsAttributeEvaluator((List<String>) tags);
		case RESOURCE_OPERATION_TAG:
			Object resourceTags = otherAttributeValue.get(AttributeNames.RESOURCE_OPERATION_TAG);
			return resourceTags == null ? null : new TagsAttributeEvaluator((List<String>) resourceTags);
		case METHOD_TAG:
			Object methodTags = otherAttributeValue.get(AttributeNames.METHOD_TAG);
			return methodTags == null ? null : new TagsAttributeEvaluator((List<String>) methodTags);
		default:
			// Attribute names not listed above yield null.
			return null;
		}

	}

	/**
	 * Get the appropriate instance of Operation evaluator based on the operator.
	 * 
	 * @param operator {@link Operator}
	 * @return {@link IOperationEvaluator}
	 */
	public static IOperationEvaluator getOperationEvaluator(final Operator operator) {
		// Operators without a case yield null, which isAPIMatchScopeCondition turns into
		// IllegalArgumentException.
		switch (operator) {
		case CONTAINS:
			return ContainsOperator.getInstance();
		case NOT_CONTAINS:
			return NotContainsOperator.getInstance();
		case ENDS_WITH:
			return EndsWithOperator.getInstance();
		case EQUALS:
			return EqualsOperator.getInstance();
		case LESS_THAN:
			return LessThanOperator.getInstance();
		case GREATER_THAN:
			return GreaterThanOperator.getInstance();
		case NOT_EQUALS:
			return NotEqualsOperator.getInstance();
		case STARTS_WITH:
			return StartsWithOperator.getInstance();
		case NOT_STARTS_WITH:
			return NotStartsWithOperator.getInstance();
		default:
			return null;
		}
	}


	/**
	 * Get the appropriate instance of HTTP method evaluator based on the service type and method type.
	 * 
	 * @param serviceType {@link ServiceType}
	 * @param method {@link MethodType}
	 * @return {@link BaseHttpMethodEvaluator}
	 */
	public static BaseHttpMethodEvaluator getHttpMethodEvaluator(final ServiceType serviceType, final MethodType method) {

		switch (serviceType) {
		case REST:
			// Only constants declared no later than PATCH in MethodType pass this check, so
			// reordering that enum changes which verbs are served. A verb registered in the map
			// but declared after PATCH is never returned.
			if (method != null && method.ordinal() <= MethodType.PATCH.ordinal()) {
				return REST_METHOD_EVALUATOR_HASH_MAP.get(method);
			}
			break;
		case SOAP:
		case ODATA:
			// The method argument is ignored for SOAP and ODATA.
			return API_METHOD_EVALUATOR_HASH_MAP.get(serviceType);
		default:
			break;
		}

		// Other service types, and REST with a null or rejected method, get null, which
		// processFilters skips.
		return null;
	}
}
