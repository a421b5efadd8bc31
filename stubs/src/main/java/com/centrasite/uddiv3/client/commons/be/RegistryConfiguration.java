/*
 * Stand-in for the registry's UDDI v3 client configuration: where the registry is and who signs
 * in to it.
 */
package com.centrasite.uddiv3.client.commons.be;

import org.apache.axis2.context.ConfigurationContext;

public class RegistryConfiguration {

	private final String host;
	private final String port;
	private final String userName;
	private final String password;
	private final String protocol;
	private final String rootContext;
	private ConfigurationContext configurationContext;
	private long timeout;

	public RegistryConfiguration(String host, String port, String userName, String password, String protocol,
			String rootContext) {
		this.host = host;
		this.port = port;
		this.userName = userName;
		this.password = password;
		this.protocol = protocol;
		this.rootContext = rootContext;
	}

	private String getURL(String api) {
		String context = rootContext == null ? "" : rootContext.replaceAll("^/+|/+$", "");
		return protocol + "://" + host + ":" + port + "/" + (context.length() == 0 ? "" : context + "/") + api;
	}

	public String getInquiryURL() {
		return getURL("inquiry");
	}

	public String getPublishURL() {
		return getURL("publish");
	}

	public String getSecurityURL() {
		return getURL("security");
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public ConfigurationContext getConfigurationContext() {
		return configurationContext;
	}

	public void setConfigurationContext(ConfigurationContext configurationContext) {
		this.configurationContext = configurationContext;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
}
