/*
 * Holds the mediator built for a messaging custom extension so MessagingRuntime can fetch and run
 * it; its key matches the messaging parameter ID checked by the factory.
 */
package com.zallador.pg.mediators.custom.extension.messaging;

import com.zallador.pg.mediators.custom.extension.callout.model.ICustomExtensionRuntimeConfig;

import org.apache.synapse.Mediator;

public class MessagingConfiguration implements ICustomExtensionRuntimeConfig {

	Mediator invokESBMediator;

	/**
	 * @param invokESBMediator
	 *            the invokESBMediator
	 */
	public MessagingConfiguration(Mediator invokESBMediator) {
		this.invokESBMediator = invokESBMediator;
	}

	/**
	 * @return the invokESBMediator
	 */
	public Mediator getMessagingMediator() {
		return invokESBMediator;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.pg.mediators.custom.extension.callout.model.
	 * ICustomExtensionRuntimeConfig#getConfigKey()
	 */
	@Override
	public String getConfigKey() {
		// This is the same ID that createRuntimeConfig searches for when it picks the messaging
		// path.
		return "messaging";
	}

}
