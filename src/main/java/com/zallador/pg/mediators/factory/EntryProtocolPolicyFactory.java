/*
 * Builds an EntryProtocolPolicy from the action parameters. Values of protocol parameters are
 * collected into the supported transports list, and the first value of a soapVersion parameter
 * sets the SOAP version. Keys are matched ignoring case, and any other key is ignored.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.mediators.EntryProtocolPolicy;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.synapse.Mediator;

/**
 * Constructs Mediator instances required for Entry Protocol policy
 */
public class EntryProtocolPolicyFactory extends PolicyActionMediatorFactory {
	public static final String PROTOCOL = "protocol";

	public static final String SOAP_VERSION = "soapVersion";

	@Override
	public Mediator createMediator(PolicyAction action) {
		// One list is shared by all protocol parameters, so repeated protocol parameters add to
		// it, and the mediator is handed that same list each time.
		List<String> allSupportedTransports = new ArrayList<String>();

		List<PolicyActionParameter> parameters = action.getParameters();
		EntryProtocolPolicy mediator = new EntryProtocolPolicy();
		for (Iterator<PolicyActionParameter> iterator = parameters.iterator(); iterator.hasNext();) {
			PolicyActionParameter policyParameter = iterator.next();

			if (PROTOCOL.equalsIgnoreCase(policyParameter.getTemplateKey())) {
				List<String> values = policyParameter.getValues();
				allSupportedTransports.addAll(values);
				mediator.setSupportedTransports(allSupportedTransports);
			} else if (SOAP_VERSION.equalsIgnoreCase(policyParameter.getTemplateKey())) {
				List<String> values = policyParameter.getValues();
				// A null or empty soapVersion value list leaves the SOAP version unset.
				if (!CollectionUtils.isEmpty(values)) {
					mediator.setSoapVersion(values.get(0));
				}
			}
		}
		return mediator;
	}
}
