/*
 * Properties manager that also collects message ids and returns them as an array.
 */
package com.zallador.pg.config;

public interface IPropertiesManagerWithMessages extends IPropertiesManager {

	public void addMessage(String messageId);
	
	public String[] getMessages();
	
}
