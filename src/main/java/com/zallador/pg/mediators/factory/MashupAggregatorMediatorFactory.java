/*
 * Builds a MashupAggregatorMediator from a policy action. MashupBaseMediatorFactory fills the
 * request builder and the list of advanced transformation mediators from the common mashup
 * parameters. The response configuration comes from the mashupResponseTransformation parameter.
 * Request and response configurations are then combined into an AggregatorConfiguration that is
 * handed to the mediator with the transformation list.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.mashup.MashupAggregatorMediator;
import com.zallador.pg.mediators.mashup.configuration.AggregatorConfiguration;
import com.zallador.pg.mediators.mashup.configuration.RequestConfiguration;
import com.zallador.pg.mediators.mashup.configuration.ResponseConfiguration;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.synapse.Mediator;

public class MashupAggregatorMediatorFactory extends PolicyActionMediatorFactory {
	static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(MashupAggregatorMediatorFactory.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
	static ILogger logger = LOG_RES.logger();

	/**
	 * ID of the parameter that supplies both the aggregate-responses setting and the payload for
	 * the response configuration.
	 */
	private static String RESPONSE_TRANSFORMATION = "mashupResponseTransformation";
	
	@Override
	public Mediator createMediator(PolicyAction action) {
		RequestConfiguration.Builder configurationBuilder = new RequestConfiguration.Builder();
		
		List<PolicyActionParameter> parameters =  action.getParameters();
		
		// Filled by buildCommonMashupParams as a side effect and then passed unchanged to the
		// mediator.
		List<Mediator> advancedTransformationMediators = new ArrayList<Mediator>();

		MashupBaseMediatorFactory factory = new MashupBaseMediatorFactory();
		factory.buildCommonMashupParams(configurationBuilder, parameters, action,advancedTransformationMediators);
		
		// Built only after buildCommonMashupParams has set the common values on the builder.
		RequestConfiguration requestConfiguration = configurationBuilder.build();
		
		// Passed to both response builder steps whether or not the parameter was found.
		PolicyActionParameter mashupResponseTransformation =  ConvertorHelper.getPolicyParameter(RESPONSE_TRANSFORMATION, parameters);
		
		ResponseConfiguration responseConfiguration = new ResponseConfiguration.Builder()
		.withAggregateResponses(mashupResponseTransformation)
		.withPayload(mashupResponseTransformation)
		.build();
		
		AggregatorConfiguration aggregatorConfiguration = new AggregatorConfiguration.Builder()
		.withRequestConfiguration(requestConfiguration)
		.withResponseConfiguration(responseConfiguration)
		.build();
		
		return new MashupAggregatorMediator(aggregatorConfiguration,advancedTransformationMediators);
		
	}

}
