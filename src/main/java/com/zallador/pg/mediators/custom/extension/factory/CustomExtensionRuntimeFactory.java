/*
 * Turns a custom policy action into one runtime configuration by checking its parameters for a
 * known ID and building the matching config. Checks run in a fixed order: external endpoint, ESB
 * services, messaging, then AWS Lambda. The first parameter found decides the type, so an action
 * carrying several is built only as the earliest one. ESB and messaging configs wrap a mediator
 * made by a factory bean fetched from the shared bean provider, while callout and Lambda configs
 * are assembled by builders that read nested values.
 */
package com.zallador.pg.mediators.custom.extension.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.mediators.custom.extension.callout.model.AWSLambdaCalloutConfig;
import com.zallador.pg.mediators.custom.extension.callout.model.ExternalCallout;
import com.zallador.pg.mediators.custom.extension.callout.model.ICustomExtensionRuntimeConfig;
import com.zallador.pg.mediators.custom.extension.esb.InvokeESBConfiguration;
import com.zallador.pg.mediators.custom.extension.messaging.MessagingConfiguration;
import com.zallador.pg.mediators.factory.PolicyActionMediatorFactory;
import com.zallador.pg.mediators.variables.factory.CommonVariablesParametersFactory;
import com.zallador.pg.mediators.variables.transformation.PathParamConfiguration;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.List;
import java.util.Map;

import org.apache.synapse.Mediator;

public class CustomExtensionRuntimeFactory {

	/**
	 * Creates runtime configuration
	 * 
	 * @param policyAction
	 * @param nameSpaceMap
	 * @return
	 */
	public ICustomExtensionRuntimeConfig createRuntimeConfig(PolicyAction policyAction, Map<String, String> nameSpaceMap) {
		// The first match returns at once. A null result from the messaging or Lambda helper is
		// returned as is and does not fall through to the next check.
		PolicyActionParameter parameter = ConvertorHelper.getPolicyParameter("externalEndpoint", policyAction.getParameters());
		if (parameter != null) {
			return createExternalCallout(parameter, nameSpaceMap);
		}
		PolicyActionParameter esbParameter = ConvertorHelper.getPolicyParameter("esbServices", policyAction.getParameters());
		if (esbParameter != null) {
			return createInvokeESB(esbParameter);
		}
		PolicyActionParameter messagingParameter = ConvertorHelper.getPolicyParameter("messaging", policyAction.getParameters());
		if (messagingParameter != null) {
			return createMessagingConfiguration(messagingParameter);
		}
		parameter = ConvertorHelper.getPolicyParameter("awsLambda", policyAction.getParameters());
		if (parameter != null) {
			return createAWSLambdaCalloutConfig(parameter);
		}
		// The result is null when none of the four IDs is present.
		return null;
	}

	/**
	 * Creates external callout configuration
	 * 
	 * @param externalCalloutParameter
	 * @param nameSpaceMap
	 * @return
	 */
	private ExternalCallout createExternalCallout(PolicyActionParameter externalCalloutParameter, Map<String, String> nameSpaceMap) {
		CommonVariablesParametersFactory variablesParametersFactory = new CommonVariablesParametersFactory();
		// Path-parameter settings come from the nested parameters of the external endpoint and are
		// passed to the builder along with the namespace map.
		PathParamConfiguration configuration = variablesParametersFactory.buildPathParamsConfiguration(externalCalloutParameter.getParameters());
		return new ExternalCallout.Builder().withEndpointURI(externalCalloutParameter).withHTTPMethod(externalCalloutParameter)
				.withConnectionTimeout(externalCalloutParameter).withReadTimeout(externalCalloutParameter).withSSLConfig(externalCalloutParameter)
				.withHttpAuthentication(externalCalloutParameter).withPathParameterConfiguration(configuration).withNameSpace(nameSpaceMap).build();
	}

	/**
	 * Creates invoke ESB policy action mediator
	 * 
	 * @param invokeESB
	 * @return
	 */
	private InvokeESBConfiguration createInvokeESB(PolicyActionParameter invokeESB) {
		// The factory is looked up by bean name on each call, and the cast requires the bean to be
		// a PolicyActionMediatorFactory.
		PolicyActionMediatorFactory esbMediatorFactory = (PolicyActionMediatorFactory) ConfigProvider.getInstance().getBeanProvider()
				.getBean("invokeESBMediatorFactory");
		Mediator esbMediator = esbMediatorFactory.createMediator(invokeESB.getParameters(), "customPolicy");
		return new InvokeESBConfiguration(esbMediator);
	}

	/**
	 * Creates messaging policy action mediator
	 * 
	 * @param messagingConfiguration
	 * @return
	 */
	private MessagingConfiguration createMessagingConfiguration(PolicyActionParameter messagingConfiguration) {
		PolicyActionMediatorFactory amqpMediatorFactory = (PolicyActionMediatorFactory) ConfigProvider.getInstance().getBeanProvider()
				.getBean("amqpMediatorFactory");
		// When no messaging factory bean is registered, no configuration is made and the caller
		// gets null.
		if (amqpMediatorFactory == null) {
			return null;
		}
		return new MessagingConfiguration(amqpMediatorFactory.createMediator(messagingConfiguration.getParameters(), "messaging"));
	}

	/**
	 * Creates AWS Lambda Configuration
	 * 
	 * @param awsConfigParameter
	 * @return
	 */
	private AWSLambdaCalloutConfig createAWSLambdaCalloutConfig(PolicyActionParameter awsConfigParameter) {
		if (awsConfigParameter == null) {
			return null;
		}
		List<PolicyActionParameter> parameters = awsConfigParameter.getParameters();
		// An awsLambda parameter with no nested values yields null rather than a half-filled
		// config.
		if (parameters == null || parameters.isEmpty()) {
			return null;
		}
		return new AWSLambdaCalloutConfig.Builder().withFunctionName(awsConfigParameter).withInvocationType(awsConfigParameter)
				.withRegion(awsConfigParameter).withAccessKeyId(awsConfigParameter).withSecretAccessKey(awsConfigParameter)
				.withClientConfiguration(awsConfigParameter).build();
	}

}
