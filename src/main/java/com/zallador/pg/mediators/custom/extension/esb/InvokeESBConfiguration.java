/*
 * Holds the mediator built for an ESB-service custom extension so a runtime can later fetch and
 * run it; its key matches the parameter ID that the factory looks for.
 */
package com.zallador.pg.mediators.custom.extension.esb;

import com.zallador.pg.mediators.custom.extension.callout.model.ICustomExtensionRuntimeConfig;

import org.apache.synapse.Mediator;

public class InvokeESBConfiguration implements ICustomExtensionRuntimeConfig {

	Mediator invokESBMediator;

	/**
	 * @param invokESBMediator
	 *            the invokESBMediator
	 */
	public InvokeESBConfiguration(Mediator invokESBMediator) {
		this.invokESBMediator = invokESBMediator;
	}

	/**
	 * @return the invokESBMediator
	 */
	public Mediator getInvokESBMediator() {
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
		// This is the same ID that createRuntimeConfig searches for when it picks the ESB path.
		return "esbServices";
	}

}
