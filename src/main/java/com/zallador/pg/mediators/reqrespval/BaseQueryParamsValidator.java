/*
 * Checks the request's query string against the operation's declared query parameters in both
 * directions. Every required declared parameter must be present, and every present declared
 * parameter is validated with all its values. Any query key that is not declared raises
 * BadAPISpecException, and with no declared parameters every query key is rejected. The query
 * string is read from the URL parts stored on the message, then split and decoded into an
 * insertion-ordered map of names to value lists.
 */
package com.zallador.pg.mediators.reqrespval;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.EncodingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class BaseQueryParamsValidator extends AbstractParamsValidator
{
	private static final BaseQueryParamsValidator instance = new BaseQueryParamsValidator();

	protected BaseQueryParamsValidator()
	{
		
	}
	
	public static BaseQueryParamsValidator getInstance()
	{
		return instance;
	}
	
	@Override
	public void validate(MessageContext synMsgContext, IContent content) throws Exception
	{
		List<Parameter> parameters = (List<Parameter>)(List)BaseUtils.getParameters(synMsgContext, "query");
		validateParams(synMsgContext, parameters);
	}
	
	protected void validateParams(MessageContext synMsgContext, List<Parameter> parameters)
	{
		Map<String, List<String>> paramValuesMap = getQueryParameterValuesMap(synMsgContext);
		// With no declared parameters an empty query passes, and otherwise the error names only
		// the first key found.
		if(parameters== null || parameters.isEmpty())
		{
			if(paramValuesMap.isEmpty())
				return;
			
			String msg = LOG_RES.getLocalizedMessage("0103.0064", new Object[]{paramValuesMap.keySet().iterator().next()});
			throw new BadAPISpecException(msg);
		}
		
		
		
		for(Parameter parameter : parameters)
		{
			String paramName = parameter.getName();
			// A required parameter only needs its key present; a key with an empty list passes
			// here and is then skipped without validation.
			if(parameter.getRequired() && !paramValuesMap.containsKey(paramName))
			{
				String msg = LOG_RES.getLocalizedMessage("0103.0062", new Object[]{"query", paramName});
				throw new BadAPISpecException(msg);
			}
			
			List<String> paramValues = paramValuesMap.get(paramName);
			if(paramValues == null || paramValues.isEmpty())
				continue;
			
			validate(parameter, paramValues, synMsgContext);
		}
		
		// This second pass runs after validation, so a bad value of a declared parameter is
		// reported before an undeclared key.
		for(String paramKey : paramValuesMap.keySet())
		{
			if(!containsParamKey(paramKey, parameters))
			{
				String msg = LOG_RES.getLocalizedMessage("0103.0064", new Object[]{paramKey});
				throw new BadAPISpecException(msg);
			}
		}
	}
	
	protected Map<String,List<String>> getQueryParameterValuesMap(MessageContext synMsgContext)
	{
		Map<String,List<String>> result = null;
		ServiceFinderMatch requestUrl = (ServiceFinderMatch)synMsgContext.getProperty("client.request.url-parts");
		String queryOption = requestUrl.getQueryOption();
		// A null, empty or one-character query string holds no parameters. Otherwise the first
		// character is dropped, and keys and values are decoded after splitting.
		if(StringUtils.isEmpty(queryOption) || queryOption.length() <= 1 )
			return Collections.emptyMap();
		
		result = BaseUtils.splitQueryString(queryOption.substring(1));
		if(result == null)
			return Collections.<String, List<String>>emptyMap();
		
		// Raw keys that decode to the same text are merged into one list, and the map keeps keys
		// in first-seen order.
		Map<String,List<String>> decoded = new LinkedHashMap<String,List<String>>();
		for(Map.Entry<String,List<String>> entry : result.entrySet())
		{
			String key = EncodingUtils.decodeQueryString(entry.getKey());
			List<String> values = decoded.get(key);
			if(values == null)
			{
				values = new ArrayList<String>();
				decoded.put(key, values);
			}
			// A key with a null value list still gets an empty list, so it counts as present for
			// the required check but its value is not validated.
			if(entry.getValue() != null)
			{
				// Null values stay null instead of being decoded.
				for(String value : entry.getValue())
					values.add(value == null ? null : EncodingUtils.decodeQueryString(value));
			}
		}
		return decoded;
	}
}
