package com.zallador.pg.config;

import com.zallador.pg.rest.RestMessageContext;

public interface IConfig {
	/**
	 * Bean name for this interface. Lookups by this name depend on it staying unchanged.
	 */
	public String BEAN_NAME = "iConfig"; 
		
	public String getProperty(String property, String def);
	
	public String getProperty(String property);
	
	public boolean getBooleanProperty(String property, boolean def);
	
	public String getInvokingHostAddress();
	
	public void createInvokeState();
	
	public void setResponse(RestMessageContext event, String status,String reason);

	
} //end Interface IConfig
