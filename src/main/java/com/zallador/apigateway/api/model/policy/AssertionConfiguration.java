package com.zallador.apigateway.api.model.policy;

/**
 * A security assertion configuration: the assertion XML as the policy carries it.
 */
public class AssertionConfiguration {

	private String configurationElement;

	public String getConfigurationElement() {
		return configurationElement;
	}

	public void setConfigurationElement(String configurationElement) {
		this.configurationElement = configurationElement;
	}
}
