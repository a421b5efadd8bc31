/*
 * Builds an EnableJmsOrAmqpMediator from the action parameters. A connectionAlias parameter sets
 * the alias, and each jmsOrAmqpSourceDetails parameter becomes one configuration filled from its
 * child parameters, given a generated ID and added to the mediator. Parameters with other keys are
 * ignored.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.mediators.routing.EnableJmsOrAmqpMediator;

import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.synapse.Mediator;

/**
 * Returns EnableJmsOrAmqpMediator using a PolicyAction 
 */
public class EnableJmsOrAmqpMediatorFactory extends PolicyActionMediatorFactory {
	
	public static final String  CONNECTION_ALIAS = "connectionAlias";

	public static final String JMS_OR_AMQP_SOURCE_DETAILS = "jmsOrAmqpSourceDetails";


	@Override
	public Mediator createMediator(PolicyAction action) {

		EnableJmsOrAmqpMediator enableJmsOrAmqpMediator = new EnableJmsOrAmqpMediator();

		List<PolicyActionParameter> policyActionParameters = action.getParameters();
		for (PolicyActionParameter param : policyActionParameters) {
			String templateKey = param.getTemplateKey();
			List<String> values = param.getValues();
			String value = null;

			if (values != null) {
				// Only the first value is used; when the values list is null the setter gets null.
				value = values.get(0);
			}

			if (templateKey.equals(CONNECTION_ALIAS)) {
				enableJmsOrAmqpMediator.setConnectionAlias(value);

			} else if (templateKey.equals(JMS_OR_AMQP_SOURCE_DETAILS)) {
				EnableJmsOrAmqpMediator.EnableJmsOrAmqpConfiguration jmsAmqpConf = 
						enableJmsOrAmqpMediator.new EnableJmsOrAmqpConfiguration();

				for (PolicyActionParameter param1 : param.getParameters()) {
					String templateKey1 = param1.getTemplateKey();
					List<String> values1 = param1.getValues();
					// Child parameters with no values are skipped, so their settings stay unset.
					if (values1 == null || values1.isEmpty()) {
						continue;
					}
					String value1 = values1.get(0);

					if (templateKey1.equals("sourceName")) {
						jmsAmqpConf.setSourceName(value1);
					} else if (templateKey1.equals("sourceType")) {
						jmsAmqpConf.setSourceType(value1);
					} else if (templateKey1.equals("jmsSelector")) {
						// The selector is the only setting built from all values rather than just
						// the first.
						jmsAmqpConf.setSelector(composeSelector(values1));
					} else if (templateKey1.equals("httpResource")) {
						jmsAmqpConf.setResource(value1);
					} else if (templateKey1.equals("httpMethods")) {
						jmsAmqpConf.setMethodType(value1);
					} else if (templateKey1.equals("content-type")) {
						jmsAmqpConf.setContentType(value1);
					}
				}
				// The ID is the current time in milliseconds followed by the digits of one random
				// long from 10000 (inclusive) to 1000000 (exclusive), such as the time digits
				// followed by 52311.
				jmsAmqpConf.setEnableJmsOrAmqpConfigurationId(String.valueOf(new Date().getTime())
						+new Random().longs(20, 10000L,1000000L).findAny().getAsLong());
				enableJmsOrAmqpMediator.addEnableJmsOrAmqpConfiguration(jmsAmqpConf);
			}
		}
		return enableJmsOrAmqpMediator;
	}

	/**
	 * Wraps each value in parentheses and joins them with "  OR  " (two spaces on each side); for
	 * ["a=1", "b=2"] the result is "(a=1)  OR  (b=2)", and an empty list gives "".
	 */
	private String composeSelector(List<String> values) {
		StringBuilder str = new StringBuilder();
		for (int i=0; i<values.size(); i++) {
			str.append("("+values.get(i)+")");
			if (i<values.size()-1) {
				str.append("  OR  ");
			}
		}
		return str.toString();
	}

}
