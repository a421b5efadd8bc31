package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import org.apache.synapse.Mediator;

/**
 * A factory for custom destination mediators, delegating creation to the custom extension factory.
 */
public class CustomDestinationMediatorFactory extends CustomExtensionMediatorFactory {
	/**
	 * The logger is registered under CustomExtensionMediatorFactory, so these messages share the
	 * parent factory's logging category.
	 */
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(CustomExtensionMediatorFactory.class,
					ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	/**
	 * Creates a new instance of the factory.
	 */
	public CustomDestinationMediatorFactory() {
	}

	@Override
	public Mediator createMediator(final PolicyAction action) {
		// The message is passed as a supplier, and creation is left entirely to the parent
		// factory.
		LOG_RES.logger().debugString(() -> "Creating custom destination mediator with id " + action.getId());
		return super.createMediator(action);
	}

}
