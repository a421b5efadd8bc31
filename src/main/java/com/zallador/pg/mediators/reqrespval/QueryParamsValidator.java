/*
 * Validates a message's query parameters through one shared instance. validate fetches the "query"
 * parameter definitions and passes them to the inherited validateParams.
 * getQueryParameterValuesMap overrides the base lookup of actual values, reading an Axis2 context
 * property or else deferring to the base class.
 */
package com.zallador.pg.mediators.reqrespval;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter;
import com.zallador.pg.utils.MessageContextUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public final class QueryParamsValidator extends BaseQueryParamsValidator {
	
	private static QueryParamsValidator _instance = new QueryParamsValidator();

	private QueryParamsValidator() {
		super();
	}

	public static QueryParamsValidator getInstance() {
		return _instance;
	}
	
	public void validate(MessageContext synMsgContext, IContent content) throws Exception {
		// The cast through raw List lets the general parameter list be read as openapi Parameter.
		// The content argument is not used.
		List<Parameter> parameters = (List<Parameter>) (List) MessageContextUtils.getParameters(synMsgContext, "query");
		validateParams(synMsgContext, parameters);
	}

	@Override
	protected Map<String, List<String>> getQueryParameterValuesMap(MessageContext synMsgContext) {
		Map<String, List<String>> result = null;
		if (synMsgContext instanceof Axis2MessageContext) {
			org.apache.axis2.context.MessageContext axis2MsgCxt = ((Axis2MessageContext) synMsgContext)
					.getAxis2MessageContext();
			result = (Map<String, List<String>>) axis2MsgCxt.getProperty("pg.request.query.parameters");
		} else {
			result = super.getQueryParameterValuesMap(synMsgContext);
		}
		// An empty map is returned instead of null, so a message with no stored query parameters
		// still gives callers a usable map.
		return result != null ? result : Collections.emptyMap();
	}
}
