package com.zallador.pg.jms;

import java.util.Map;

/**
 * This interface defines jms message service.
 */
public interface IJMSMessageService
{

	/**
	 * Bean / service name corresponding to this interface.
	 */
	public static String BEAN_NAME = "JMSMessageService";


	/**
	 * Returns map with additional headers for a JMS Message.
	 */
	Map<String,Object>  getJMSMessageHeaders();



}
