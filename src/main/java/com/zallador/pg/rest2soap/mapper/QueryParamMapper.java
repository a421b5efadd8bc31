/*
 * Supplies all values of one query parameter from the map stored under
 * pg.request.query.parameters. Repeated parameters can therefore fill several array elements in
 * the base mapper.
 */
package com.zallador.pg.rest2soap.mapper;

import com.zallador.apigateway.api.model.rest.maping.MappedQueryParameter;

import java.util.List;
import java.util.Map;

import org.apache.axis2.context.MessageContext;
import org.jaxen.JaxenException;

@SuppressWarnings("unused")
public class QueryParamMapper extends AbstractMapper {

	public QueryParamMapper(MappedQueryParameter queryParameter) throws JaxenException {
		super(queryParameter.getXpath());
		name = queryParameter.getParameter().getName();
		parameter = queryParameter.getParameter();
	}

	/**
	 * Returns null when either the map or the name is absent. The list returned is the one held in
	 * the map.
	 */
	@Override
	public List<String> getValues(MessageContext context) {
		@SuppressWarnings({ "unchecked" })
		Map<String, List<String>> allQueryParams = (Map<String, List<String>>) context.getProperty("pg.request.query.parameters");
		if (allQueryParams != null) {
			return allQueryParams.get(name);
		}
		return null;
	}

}
