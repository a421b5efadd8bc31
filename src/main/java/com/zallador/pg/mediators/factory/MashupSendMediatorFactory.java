package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.mashup.MashupSendMediator;
import com.zallador.pg.mediators.mashup.configuration.InvocationDetails;
import com.zallador.pg.mediators.mashup.configuration.RequestConfiguration;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.synapse.Mediator;

public class MashupSendMediatorFactory extends PolicyActionMediatorFactory {
	static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
			.getLoggingProvider().getLoggingResources(
					MashupSendMediatorFactory.class,
					ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	static ILogger logger = LOG_RES.logger();

	private static String NAME = "mashupStepName";
	private static String MASHUP_ENDPOINT = "mashupEndpointDetails";

	@Override
	public Mediator createMediator(PolicyAction action) {

		RequestConfiguration.Builder configurationBuilder = new RequestConfiguration.Builder();
		List<Mediator> advancedTransformationMediators = new ArrayList<Mediator>();
		// Name
		PolicyActionParameter namePolicyParameter = ConvertorHelper
				.getPolicyParameter(NAME, action.getParameters());
		String name = ConvertorHelper
				.getValue(namePolicyParameter.getValues());
		configurationBuilder = configurationBuilder.withName(name);

		List<PolicyActionParameter> parameters = action.getParameters();

		// Endpoint
		PolicyActionParameter mashupEndpointDetails = ConvertorHelper
				.getPolicyParameter(MASHUP_ENDPOINT, parameters);

		InvocationDetails invocationDetails = new InvocationDetails.Builder()
				.withGatewayAPI(mashupEndpointDetails)
				.withGatewayMethod(mashupEndpointDetails)
				.withGatewayResource(mashupEndpointDetails)
				.withOutboundAuthentication(mashupEndpointDetails).build();
		configurationBuilder = configurationBuilder
				.withInvocationDetails(invocationDetails);

		// Mashup Base Mediator Factory
		MashupBaseMediatorFactory factory = new MashupBaseMediatorFactory();
		factory.buildCommonMashupParams(configurationBuilder, parameters,
				action, advancedTransformationMediators);

		return new MashupSendMediator(configurationBuilder.build(), advancedTransformationMediators);
	}
}
