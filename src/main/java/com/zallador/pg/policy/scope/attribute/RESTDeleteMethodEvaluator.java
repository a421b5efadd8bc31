/*
 * Adds every resource path that defines a DELETE operation, across all given REST APIs, to the
 * scope result's method index when the attribute value is true; otherwise it changes nothing.
 */
package com.zallador.pg.policy.scope.attribute;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.api.model.policy.scope.Scope;
import com.zallador.apigateway.api.model.policy.scope.ScopeResult;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.pg.policy.scope.filter.BaseHttpMethodEvaluator;

import java.util.List;
import java.util.Locale;

public class RESTDeleteMethodEvaluator extends BaseHttpMethodEvaluator {

	public static final String BEAN_NAME = "RESTDeleteMethodEvaluator";

	@Override
	public void addAssociatedAPIs(Attribute attribute, List<GatewayAPI> gatewayApiList, Scope scope) {
		ScopeResult result = scope.getResult();
		// parseBoolean yields true only for "true" in any letter case, so null or "yes" skip the
		// scan; a null result also skips it.
		if (Boolean.parseBoolean(attribute.getValue()) && result != null)
			gatewayApiList.stream().forEach(api -> {
				RestAPI restAPI = (RestAPI) api.getApiDefinition();
					restAPI.getPaths().keySet().stream().forEach(resourcePath -> {
						Path path = restAPI.getPath(resourcePath);
						if(path.getDelete() != null) {
							// Locale.US keeps the lower-cased method name the same under any
							// default locale.
							result.getApiMethodIndexMap().addMethod(api.getId(), resourcePath, MethodType.DELETE.toString().toLowerCase(Locale.US));
						}
					});
			});
	}
}
