/*
 * Fills a mashup request configuration builder from a policy action's parameters and collects
 * extra mediators for advanced transformations. Common variable parameters are applied first; the
 * payload transformation, custom pipeline variables and namespace holder then go onto the builder.
 * An advanced payload transformation becomes an XSLT-list mediator and an advanced transformation
 * becomes an ESB-invoking mediator, both appended to the caller's list. Converters and mediator
 * factories are fetched by bean name from the ConfigProvider singleton.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.OMElementConvertor;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.mashup.configuration.RequestConfiguration;
import com.zallador.pg.mediators.variables.factory.CommonVariablesParametersFactory;
import com.zallador.pg.mediators.variables.transformation.PayloadParamConfiguration;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.List;
import java.util.Properties;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;

public class MashupBaseMediatorFactory {

	/**
	 * Resolved once when the class loads, so ConfigProvider must already be able to supply a
	 * logging provider at that point.
	 */
	static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
			.getLoggingProvider().getLoggingResources(
					MashupBaseMediatorFactory.class,
					ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	static ILogger logger = LOG_RES.logger();

	private static String MASHUP_PAYLOAD_TRANSFORMATION = "mashupPayloadTransformation";
	public static final String MASHUP_CUSTOM_PIPELINE_VARIABLES = "mashupCustomPipelineVariables";
	private static final String NAMESPACE_HOLDER = "namespaceHolder";
	private static final String MASHUP_ADVANCED_TRANSFORMATION = "advancedTransformation";
	private static final String MASHUP_ADVANCED_PAYLOAD_TRANSFORMATION = "advancedPayloadTransformation";

	/**
	 * The caller's mediator list is mutated in place: when both advanced parameters are present,
	 * the XSLT mediator is appended before the ESB mediator.
	 */
	public void buildCommonMashupParams(RequestConfiguration.Builder configurationBuilder,
			List<PolicyActionParameter> parameters, PolicyAction action, List<Mediator> advancedTransformationMediators) {
		// Common Variables parameters...
		CommonVariablesParametersFactory commonVariablesParametersFactory = new CommonVariablesParametersFactory();
		commonVariablesParametersFactory.buildCommonMashupParams(
				configurationBuilder, parameters);

		// payload transformation
		PolicyActionParameter payloadTransformation = ConvertorHelper
				.getPolicyParameter(MASHUP_PAYLOAD_TRANSFORMATION, parameters);
		
		// The payload configuration is built and set whether or not the lookup found the
		// parameter.
		PayloadParamConfiguration payloadParamConfiguration = new PayloadParamConfiguration.Builder()
				.withPayload(payloadTransformation).build();
		configurationBuilder = configurationBuilder
				.withTransformationsConfig(payloadParamConfiguration);
		
		//Advanced payload transformation
		PolicyActionParameter advancedPayloadTransformation = ConvertorHelper.getPolicyParameterByIDAtAllLevels(
				MASHUP_ADVANCED_PAYLOAD_TRANSFORMATION, parameters);
		// This parameter is searched at all levels of the parameter tree, unlike the other lookups
		// here, which use getPolicyParameter.
		if(advancedPayloadTransformation != null){
			try {
				OMElementConvertor xsltConvertor = (OMElementConvertor) ConfigProvider
						.getInstance().getBeanProvider()
						.getBean(PolicyActionMediatorFactory.XSLT_POLICY_CONVERTOR_NAME);
				// If either the converter bean or the mediator factory bean is absent, this step
				// is skipped without error and nothing is added to the list.
				if (xsltConvertor != null) {
					OMElement omElement = xsltConvertor
							.convert(advancedPayloadTransformation);
					// The factory receives an empty Properties set, so the mediator is configured
					// only from the converted element.
					Properties properties = new Properties();
					MediatorFactory factory = (MediatorFactory) ConfigProvider
							.getInstance()
							.getBeanProvider()
							.getBean(
									PolicyActionMediatorFactory.XSLTLIST_MEDIATOR_FACTORY_NAME);
					if (factory != null) {
						Mediator xsltMediator = factory.createMediator(
								omElement, properties);
						advancedTransformationMediators.add(xsltMediator);
					}
				}
			} catch (Exception e) {
				// Any failure during conversion or mediator creation is logged and rethrown, which
				// aborts the rest of the build, so later parameters are never applied.
				logger.errorString("Error while creating advanced transformation." + "Reason:" + e.getMessage());
				throw new IllegalStateException("Error while creating advanced transformation.", e);
			}
		}

		
		PolicyActionParameter advancedTransformation = ConvertorHelper
				.getPolicyParameter(MASHUP_ADVANCED_TRANSFORMATION, parameters);

		
		
		
		if (advancedTransformation != null) {
			PolicyActionMediatorFactory esbMediatorFactory = (PolicyActionMediatorFactory) ConfigProvider
					.getInstance()
					.getBeanProvider()
					.getBean(
							PolicyActionMediatorFactory.INVOKEESB_MEDIATOR_FACTORY_NAME);
			// The mediator is created from the whole policy action, not just from the advanced
			// transformation parameter.
			Mediator esbMediator = esbMediatorFactory.createMediator(action);
			advancedTransformationMediators.add(esbMediator);
		}

		// Custom Pipeline variables
		PolicyActionParameter customPipelineVariables = ConvertorHelper
				.getPolicyParameter(
						MASHUP_CUSTOM_PIPELINE_VARIABLES, parameters);
		configurationBuilder = configurationBuilder
				.withCustomPipelineVariables(customPipelineVariables);

		// Namespace holder
		PolicyActionParameter namespaceHolder = ConvertorHelper
				.getPolicyParameter(NAMESPACE_HOLDER,
						parameters);
		configurationBuilder.withNamespaces(namespaceHolder);
	}
}
