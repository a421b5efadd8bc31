/*
 * Turns a Require JMS policy action into a RequireJMSMediator. The action's parameters are scanned
 * once, the soapVersion and jmsProviderAlias values are copied onto the mediator, and the mediator
 * is limited to the jms transport.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.mediators.RequireJMSMediator;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.synapse.Mediator;

/**
 * This is the factory for the Require JMS action
 */
public class RequireJMSMediatorFactory extends PolicyActionMediatorFactory {
	public static final String JMS_PROVIDER_ALIAS = "jmsProviderAlias";

	@Override
	public Mediator createMediator (PolicyAction action) {
		RequireJMSMediator mediator = new RequireJMSMediator();

		List<PolicyActionParameter> parameters = action.getParameters();
		
		for (Iterator<PolicyActionParameter> iterator = parameters.iterator(); iterator.hasNext();) {
			
			PolicyActionParameter policyParameter = iterator.next();
			// Template keys match case-insensitively and only the first value is used; a parameter
			// with no values leaves that setting unset, and if a key appears twice the later
			// parameter wins.
			if ("soapVersion".equalsIgnoreCase(policyParameter.getTemplateKey())) {
				List<String> values = policyParameter.getValues();
				if (!CollectionUtils.isEmpty(values)) {
					String tmpStr = values.get(0);
					mediator.setSoapVersion(tmpStr);
				}
			} 
			else if (JMS_PROVIDER_ALIAS.equalsIgnoreCase(policyParameter.getTemplateKey())) {
				List<String> values = policyParameter.getValues();
				if (!CollectionUtils.isEmpty(values)) {
					String jmsProviderAlias = values.get(0);
					mediator.setJmsProviderAlias(jmsProviderAlias);
				}
			} 
		}

		// The transport list is fixed to the single entry "jms" whatever the action holds.
		List<String> allSupportedTransports = new ArrayList<>();
		allSupportedTransports.add("jms");
		mediator.setSupportedTransports(allSupportedTransports);

		return (Mediator) mediator;
	}

}
