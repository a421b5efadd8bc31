/*
 * Supplies a path parameter's value to the base mapper from the map stored in the message context
 * under pg.requests.pathParams.
 */
package com.zallador.pg.rest2soap.mapper;

import com.zallador.apigateway.api.model.rest.maping.MappedPathParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.axis2.context.MessageContext;
import org.jaxen.JaxenException;

@SuppressWarnings("unused")
public class PathParamMapper extends AbstractMapper {

	public PathParamMapper(MappedPathParameter mappedPathParameter) throws JaxenException {
		super(mappedPathParameter.getXpath());

		// Keys in that map include braces, so a parameter named id is looked up as "{id}".
		name = "{" + mappedPathParameter.getPathParameter().getName() + "}";
		parameter = mappedPathParameter.getPathParameter();
	}

	public String getValue(MessageContext context) {
		String stringValue = null;
		@SuppressWarnings({ "unchecked" })
		Map<String, String> allPathParams = (Map<String, String>) context.getProperty("pg.requests.pathParams");
		if (allPathParams != null) {
			stringValue = allPathParams.get(name);
		}
		return stringValue;
	}

	/**
	 * The list always holds exactly one entry, and that entry is null when the path value is
	 * absent.
	 */
	@Override
	public List<String> getValues(MessageContext context) {
		List<String> returnList = new ArrayList<>();
		returnList.add(getValue(context));
		return returnList;
	}

}
