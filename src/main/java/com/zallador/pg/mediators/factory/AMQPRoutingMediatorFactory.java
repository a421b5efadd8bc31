/*
 * Turns a policy action's parameters into the settings of an AMQPRoutingMediator. Each parameter
 * is matched by its template key against a fixed set of names, and only its first value is used.
 * Destination and reply-to names that start with "${" also switch on variable resolution.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.mediators.routing.AMQPRoutingMediator;

import java.util.List;

import org.apache.synapse.Mediator;

public class AMQPRoutingMediatorFactory extends PolicyActionMediatorFactory
{

	@Override
	public Mediator createMediator(PolicyAction action)
	{
		List<PolicyActionParameter> parameters = action.getParameters();
		// The action's own template key is passed along but is not used by the overload below.
		return createMediator(parameters, action.getTemplateKey());
	}


	public Mediator createMediator(List<PolicyActionParameter> parameters, String templateKey)
	{
		AMQPRoutingMediator amqpRoutingMediator = new AMQPRoutingMediator();

		for (PolicyActionParameter param : parameters)
		{
			String paramKey = param.getTemplateKey();
			List<String> values = param.getValues();

			// Parameters with no values are skipped and leave that setting at its default.
			if (values == null || values.isEmpty())
			{
				continue;
			}

			// Only the first value counts; for example values ["q1", "q2"] set the destination to
			// "q1".
			String value = values.get(0);

			if (paramKey.equals("connectionAlias"))
			{
				amqpRoutingMediator.setConnectionAlias(value);
			}
			else if (paramKey.equals("destinationQueueOrTopicName"))
			{
				amqpRoutingMediator.setDestinationName(value);
				// Checked with startsWith, so a name such as "queue-${env}" does not enable
				// resolution, unlike the contains check in the headers and JMS properties
				// factories.
				if (value.startsWith("${"))
				{
					amqpRoutingMediator.setResolveVariables(true);
				}
			}
			else if (paramKey.equals("destinationQueueOrTopicType"))
			{
				amqpRoutingMediator.setDestinationType(value);
			}
			else if (paramKey.equals("replyToQueueOrTopicName"))
			{
				amqpRoutingMediator.setReplyToName(value);
				if (value.startsWith("${"))
				{
					amqpRoutingMediator.setResolveVariables(true);
				}
			}
			else if (paramKey.equals("replyToQueueOrTopicType"))
			{
				amqpRoutingMediator.setReplyToType(value);
			}
			else if (paramKey.equals("timeToLive"))
			{
				// Long.parseLong throws NumberFormatException on non-numeric text, and the
				// exception leaves the method.
				amqpRoutingMediator.setTimeToLive(Long.parseLong(value));
			}
			else if (paramKey.equals("timeToWait"))
			{
				amqpRoutingMediator.setTimeToWait(Long.parseLong(value));
			}
			else if (paramKey.equals("deliveryMode"))
			{
				// Keys matching none of these names are ignored, and a repeated key overwrites the
				// setting made by its earlier value.
				amqpRoutingMediator.setDeliveryMode(value);
			}
		}
		return amqpRoutingMediator;
	}

}
