/*
 * Holds the read and connection timeouts as strings and exposes one shared instance. init
 * registers this bean as that instance. get_instance creates an empty instance when none has been
 * set.
 */
package com.zallador.pg.config.endpoints;

public class RoutingEPConfiguration {
	public static final String BEAN_NAME="routingEPConfig";
	private String readTimeout;
	private String connectionTimeout;
	private static RoutingEPConfiguration _me = null;

	public RoutingEPConfiguration() {

	}

	/**
	 * EndpointUtil reads this value as seconds and multiplies it by 1000.
	 */
	public String getReadTimeOut() {
		return readTimeout;
	}

	public void setReadTimeout(String readTime) {
		this.readTimeout = readTime;
	}

	public String getConnectionTimeOut() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(String connectTime) {
		this.connectionTimeout = connectTime;
	}
	
	public void init() {
		RoutingEPConfiguration.set_instance(this);
	}

	public void destroy() {

	}

	public static void set_instance(RoutingEPConfiguration _me) {
		RoutingEPConfiguration._me = _me;
	}

	public static RoutingEPConfiguration get_instance() {
		if(_me == null){
			_me = new RoutingEPConfiguration();
		}
		return _me;
	}
}
