/*
 * Turns a policy action into an AMQPPropertiesMediator. It reads the nested parameters of each
 * "jmsProperty" parameter as one key and one value, and adds each pair that has both halves to the
 * mediator. Parameters with any other template key are ignored.
 */
package com.zallador.pg.mediators.factory.routing;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.mediators.factory.PolicyActionMediatorFactory;
import com.zallador.pg.mediators.routing.AMQPPropertiesMediator;

import java.util.List;

import org.apache.synapse.Mediator;

public class AMQPPropertiesMediatorFactory extends PolicyActionMediatorFactory {

	@Override
	public Mediator createMediator(PolicyAction action) {
		AMQPPropertiesMediator mediator = new AMQPPropertiesMediator();
		List<PolicyActionParameter> parameters = action.getParameters();
		for(PolicyActionParameter param : parameters) {
			String templateKey = param.getTemplateKey();
			if(templateKey.equals("jmsProperty")) {
				String jmsPropertyKey = null;
				String jmsPropertyValue = null;
				for(PolicyActionParameter param1 : param.getParameters()) {
					String templateKey1 = param1.getTemplateKey();
					List<String> values1 = param1.getValues();
					// A child with no values is skipped, so it cannot clear a key or value found
					// earlier. Only the first value of a child is used, and a later child with the
					// same template key replaces an earlier one.
					if(values1 == null || values1.isEmpty()) {
						continue;
					}
					String value1 = values1.get(0);
					if(templateKey1.equals("jmsPropertyKey")) {
						jmsPropertyKey = value1;
					} else if(templateKey1.equals("jmsPropertyValue")) {
						jmsPropertyValue = value1;
					}
				}
				// A pair missing either half is dropped. If either side holds "${", variable
				// resolution is switched on for the whole mediator, and nothing here turns it off
				// again for later pairs.
				if(jmsPropertyKey != null && jmsPropertyValue != null) {
					if(jmsPropertyKey.contains("${") || jmsPropertyValue.contains("${")) {
						mediator.setResolveVariables(true);
					}
					mediator.addProperty(jmsPropertyKey, jmsPropertyValue);
				}
			}
		}
		return mediator;
	}
}
