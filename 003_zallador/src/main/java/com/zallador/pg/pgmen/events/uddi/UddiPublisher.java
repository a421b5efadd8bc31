package com.zallador.pg.pgmen.events.uddi;

/**
 * The UddiPublisher interface defines a set of services for interacting with a
 * UDDI v3 dedicated registry.
 */
public interface UddiPublisher {
	/**
	 * Bean name for the publisher. It is distinct from the sender's "MetricsSender", so the two
	 * names do not clash.
	 */
	public static final String BEAN_NAME = "uddiPublisher";

	public String getUsername();

	public String getProtocol();

	public String getHostName();

	public int getUddiPort();

	public long getTimeout();

	public void setRootContext(String root);

	public String getRootContext();

	public void onInit() throws Exception;

	public void init();

	public void destroy();

	public void test() throws Exception;

	public void test(String username, String password, String hostname,
	        int port, String protocol) throws Exception;
}
