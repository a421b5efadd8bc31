/*
 * Checks each declared path parameter of the matched operation against its value in the request
 * path. Values come from matching the operation's resource path template against the actual
 * request path after their leading slashes are made to agree. A declared parameter with a missing
 * or empty value raises BadAPISpecException. Otherwise the inherited per-parameter validation
 * runs.
 */
package com.zallador.pg.mediators.reqrespval;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.rest.PathParameter;
import com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.BaseUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class BasePathParamsValidator extends AbstractParamsValidator
{
	/**
	 * Single shared instance; the protected constructor still allows subclasses.
	 */
	private static final BasePathParamsValidator instance = new BasePathParamsValidator();

	protected BasePathParamsValidator()
	{
		
	}
	
	public static BasePathParamsValidator getInstance()
	{
		return instance;
	}
	
	@Override
	public void validate(MessageContext synMsgContext, IContent content) throws Exception
	{
		List<PathParameter> parameters = (List<PathParameter>)(List)BaseUtils.getParameters(synMsgContext, "path");
		validateParam(synMsgContext, parameters);
	}
	
	protected void validateParam(MessageContext synMsgContext, List<PathParameter> parameters)
	{
		// With no declared parameters the request path is never parsed.
		if(parameters== null || parameters.isEmpty())
			return;
		
		Map<String, String> paramValuesMap = getPathParameterValuesMap(synMsgContext);
		for(Parameter parameter : (List<Parameter>)(List)parameters)
		{
			// The lookup key is the braced name, e.g. parameter id is looked up as {id}.
			String paramName = '{'+parameter.getName()+'}';
			String paramValue = paramValuesMap.get(paramName);
			if(StringUtils.isEmpty(paramValue))
			{
				String msg = LOG_RES.getLocalizedMessage("0103.0062", new Object[]{"path", paramName});
				throw new BadAPISpecException(msg);
			}
			
			validate(parameter, paramValue, synMsgContext);
		}
	}
	
	protected Map<String,String> getPathParameterValuesMap(MessageContext synMsgContext)
	{
		ServiceFinderMatch requestUrl = (ServiceFinderMatch)synMsgContext.getProperty("client.request.url-parts");
		String resourcePathTemplate = ((RestMessageContext)synMsgContext).getResourcePath();
		String resourcePathValue = requestUrl.getResourcePath();
		
		// align the leading slash of the actual path with the template
		if(resourcePathTemplate.startsWith("/"))
		{
			if(!resourcePathValue.startsWith("/"))
				resourcePathValue = '/'+resourcePathValue;  
		}
		else
		{
			if(resourcePathValue.startsWith("/"))
				resourcePathValue = resourcePathValue.substring(1);
		}
		
		return BaseUtils.getPathParamValueMap(resourcePathTemplate, resourcePathValue);
	}
}
