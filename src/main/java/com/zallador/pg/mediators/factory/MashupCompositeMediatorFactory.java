package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.mashup.MashupCompositeMediator;
import com.zallador.pg.policy.IPolicyManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.synapse.Mediator;

public class MashupCompositeMediatorFactory extends PolicyActionMediatorFactory {

	static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
			.getLoggingProvider().getLoggingResources(
					MashupCompositeMediatorFactory.class,
					ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	static ILogger logger = LOG_RES.logger();

	@Override
	public Mediator createMediator(PolicyAction action) {

		List<PolicyActionParameter> parameters = action.getParameters();
		List<String> policyActionIds = new ArrayList<String>();
		for (PolicyActionParameter parameter : parameters) {
			List<String> values = parameter.getValues();
			if (values != null && !values.isEmpty()) {
				policyActionIds = values;
				IPolicyManager policyManager = (IPolicyManager) ConfigProvider
						.getInstance().getBeanProvider()
						.getBean("policyManager");
				for (String policyActionId : values) {
					policyManager.getPolicyAction(policyActionId);
				}
			}
		}
		return new MashupCompositeMediator(policyActionIds);
	}

}
