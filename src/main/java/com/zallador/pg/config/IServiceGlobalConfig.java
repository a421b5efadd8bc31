/*
 * Global service fault settings, the fault reason text and whether native provider faults are
 * sent, persisted through saveConfig.
 */
package com.zallador.pg.config;

import com.zallador.pg.exceptions.PGConfigurationException;

public interface IServiceGlobalConfig {
	
	public static final String BEAN_NAME = "serviceFaultConfig";
	
	public String getFaultReason();
	public void setFaultReason(String newText);
	public boolean isSendNativeProviderFault();
	public void setSendNativeProviderFault(boolean sendNativeProvFault);
	
	public void saveConfig() throws PGConfigurationException;
}
