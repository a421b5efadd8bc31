/*
 * Validates a message's path parameters through one shared instance. validate fetches the "path"
 * parameter definitions and passes them to the inherited validateParam, and
 * getPathParameterValuesMap overrides the base lookup of actual values for Axis2 messages.
 */
package com.zallador.pg.mediators.reqrespval;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.rest.PathParameter;
import com.zallador.pg.utils.MessageContextUtils;

import java.util.List;
import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class PathParamsValidator extends BasePathParamsValidator {

	private static PathParamsValidator _instance = new PathParamsValidator();

	private PathParamsValidator() {
		super();
	}

	public static PathParamsValidator getInstance() {
		return _instance;
	}

	public void validate(MessageContext synMsgContext, IContent content) throws Exception {
		// The cast through raw List lets the general parameter list be read as PathParameter. The
		// content argument is not used.
		List<PathParameter> parameters = (List<PathParameter>) (List) MessageContextUtils.getParameters(synMsgContext,
				"path");
		validateParam(synMsgContext, parameters);
	}

	@Override
	public Map<String, String> getPathParameterValuesMap(MessageContext synMsgContext) {
		// Axis2 messages read the map stored under "pg.requests.pathParams" and get null if it was
		// never set, since no empty-map fallback is applied here.
		if (synMsgContext instanceof Axis2MessageContext) {
			return (Map<String, String>) ((Axis2MessageContext) synMsgContext).getAxis2MessageContext()
					.getProperty("pg.requests.pathParams");
		} else {
			return super.getPathParameterValuesMap(synMsgContext);
		}
	}

}
