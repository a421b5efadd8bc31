/*
 * Declares the settings and lifecycle calls of a gateway event publisher. These cover connection
 * details (protocol, host, port, user name, password), toggles for error, lifecycle and
 * policy-violation events, a report interval and a test call that takes connection values
 * directly. The boolean toggles are set as primitives but read back as Boolean objects, so callers
 * unboxing them must allow for null.
 */
package com.zallador.pg.pgmen.events.gateway;

public interface GatewayPublisher
{
	public static final String BEAN_NAME = "gatewayPublisher";

	public void onInit() throws Exception;

	public void init();

	public void destroy();

	public String getUsername();

	public void setUsername(String username);

	public String getProtocol();

	public void setProtocol(String protocol);

	public String getHostName();

	public void setHostName(String hostName);

	public int getPort();

	public void setPort(int port);

	public String getPassword() throws Exception;

	public void setPassword(String password);

	public void test(String protocol, String host, String username, int port, String password) throws Exception;

	public Boolean isPubErrorEventsEnabled();

	public void setPubErrorEventsEnabled(boolean pubErrorEventsEnabled);

	public Boolean isPubLifecycleEventsEnabled();

	public void setPubLifecycleEventsEnabled(boolean pubLifecycleEventsEnabled);

	public Boolean isPubPolicyViolationEventsEnabled();

	public void setPubPolicyViolationEventsEnabled(boolean pubPolicyViolationEventsEnabled);
	
	public int getReportInterval();

	public void setReportInterval(int reportInterval);

	public Boolean isPdEnabled();

	public void setPdEnabled(boolean pdEnabled);
	
	public void clearInMemoryPassword();
}
