/*
 * Matches the calling consumer against the condition's "name" property. The consumer name in the
 * message context is tried first, then the consumer id. Only when both are empty does it fall back
 * to the identified application, matching either its ID or its name.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class ConsumerCondition extends AbstractCondition
{
	
	public static final String CONSUMER_VARIABLE = "consumer";
	public static final String PROP_NAME = "name";

	public ConsumerCondition()
	{
		setName(CONSUMER_VARIABLE);
	}
	
	@Override
	public boolean evaluate(MessageContext msgCtx)
	{
		boolean result = false;
		
		String consumerName = (String) msgCtx.getProperty("pg.service.consumer.name");
		String consumerId = (String) msgCtx.getProperty("pg.service.consumer.id");
		// This may be null when no name property was set; equals against null then gives false.
		String propName = (String) getProps().get(PROP_NAME);
		

		if (!StringUtils.isEmpty(consumerName))
		{	
			result = consumerName.equals(propName);
		}
		
		if (!StringUtils.isEmpty(consumerId))
		{	
			// The id is checked only when the name did not match. For example, name "Alpha", id
			// "42" and property "42" still give true.
			if (result==false)
			{
				result = consumerId.equals(propName);
			}
		}

		if (StringUtils.isEmpty(consumerName)
				&& StringUtils.isEmpty(consumerId))
		{
			try
			{
				// Two lookups are tried for the application: the utility method first, then the
				// raw context property.
				Application app = (Application) MessageContextUtils
						.getProperty(msgCtx, "gateway.identifiedApplication");
				
				if (app == null)
					// retrieve it via a different mechanism
					app = (Application) msgCtx
							.getProperty("gateway.identifiedApplication");
				

				
				if (app != null && propName!=null)
				{
					result = propName.equals(app.getApplicationID())
							|| propName.equals(app.getName());
				}
			}catch (Exception e)
			{
				// A failure during the application lookup is only logged at debug level, and the
				// result stays false.
				String id = PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx);
				// only log, result is left unchanged
				getLogger().debug("0070.0152",
						new Object[]{id, consumerName, getProps().get(PROP_NAME), Boolean.valueOf(result)});
			}
		}
		
		if (getLogger().isDebugEnabled())
		{
			String id = PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx);
			getLogger().debug("0070.0152",
					new Object[]{id, consumerName, getProps().get(PROP_NAME), Boolean.valueOf(result)});
		}
		
		return result;
	}

}
