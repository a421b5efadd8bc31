/*
 * Describes a stored gateway configuration, filled either through setters or through the nested
 * Builder. The Builder writes straight into one Configuration it creates up front, and build
 * returns that same object. So calling build twice yields the same instance, and a with method
 * called after build changes the configuration already handed out. Lists and maps are kept as
 * passed, not copied.
 */
package com.zallador.apigateway.api.model.configuration;

import java.util.List;
import java.util.Map;

/**
 * A stored configuration of the gateway: its id, who saved it and its properties.
 */
public class Configuration {

	private String configId;
	private String userName;
	private List<String> internalPorts;
	/**
	 * Values are typed Object, so readers must cast each property themselves.
	 */
	private Map<String, Object> properties;

	public String getConfigId() {
		return configId;
	}

	public void setConfigId(String configId) {
		this.configId = configId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public List<String> getInternalPorts() {
		return internalPorts;
	}

	public void setInternalPorts(List<String> internalPorts) {
		this.internalPorts = internalPorts;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	/**
	 * Builds a configuration.
	 */
	public static class Builder {

		/**
		 * Created once per builder, so one builder yields exactly one configuration.
		 */
		private final Configuration configuration = new Configuration();

		public Builder withConfigId(String configId) {
			configuration.configId = configId;
			return this;
		}

		public Builder withUserName(String userName) {
			configuration.userName = userName;
			return this;
		}

		public Builder withInternalPorts(List<String> internalPorts) {
			configuration.internalPorts = internalPorts;
			return this;
		}

		public Builder withProperties(Map<String, Object> properties) {
			configuration.properties = properties;
			return this;
		}

		public Configuration build() {
			return configuration;
		}
	}
}
