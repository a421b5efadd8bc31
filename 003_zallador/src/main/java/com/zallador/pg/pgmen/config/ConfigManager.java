package com.zallador.pg.pgmen.config;

import com.zallador.pg.exceptions.EventsException;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * Provides access to the PgMen destination configuration beans.
 * 
 */
public class ConfigManager extends BaseConfigManager {
	
	public static final String JDBC_CONFIG_BEAN_NAME = "PgMenJdbcConfiguration";
	public static final String PORTAL_CONFIG_BEAN_NAME = "PgMenPortalConfiguration";
	public static final String DES_CONFIG_BEAN_NAME = "PgMenDESConfiguration";
	public static final String SNMP_CONFIG_BEAN_NAME ="PgMenSNMPConfiguration";
	public static final String CS_CONFIG_BEAN_NAME ="PgMenCSConfiguration";
	
	private ConfigManager() {
		
	}
	/**
	 * Not a cached singleton: each call builds a new ConfigManager. The class holds no instance
	 * state, so the lock only serializes construction.
	 */
	public static synchronized ConfigManager inst(){
		return new ConfigManager();
	}
	
	/*
	 * get the jdbc configuration bean
	 * @return Configuration
	 * @throws EventsException
	 */
	public PgMenJdbcConfiguration getJdbcConfigurationBean()  throws EventsException {
		PgMenJdbcConfiguration configBean = null;		
		// Returns whatever BeanConfigUtil holds under this name. A bean of another type makes the
		// cast throw ClassCastException.
		configBean = (PgMenJdbcConfiguration) BeanConfigUtil.getInstance().getBean(JDBC_CONFIG_BEAN_NAME);		
		return configBean;
	}
	
	/*
	 * get the DES configuration bean
	 * @return Configuration
	 * @throws EventsException
	 */
	public PgMenDESConfiguration getDESConfigurationBean()  throws EventsException {		
		// Same lookup and cast rule as the JDBC bean, under DES_CONFIG_BEAN_NAME.
		return (PgMenDESConfiguration) BeanConfigUtil.getInstance().getBean(DES_CONFIG_BEAN_NAME);		
	}
	
	/*
	 * get the SNMP configuration bean
	 * @return Configuration
	 * @throws EventsException
	 */
	public PgMenSNMPConfiguration getSNMPConfigurationBean()  throws EventsException {		
		return (PgMenSNMPConfiguration) BeanConfigUtil.getInstance().getBean(SNMP_CONFIG_BEAN_NAME);		
	}
	
	
	/*
	 * get the CS configuration bean
	 * @return Configuration
	 * @throws EventsException
	 */
	public PgMenCSConfiguration getCSConfigurationBean()  throws EventsException {		
		return (PgMenCSConfiguration) BeanConfigUtil.getInstance().getBean(CS_CONFIG_BEAN_NAME);
	}
	
	/*
	 * get the portal configuration bean 
	 * @return Configuration
	 * @throws EventsException
	 */
	public PgMenPortalConfiguration getPortalConfigurationBean() throws EventsException {
		PgMenPortalConfiguration configBean = null;		
		configBean = (PgMenPortalConfiguration) BeanConfigUtil.getInstance().getBean(PORTAL_CONFIG_BEAN_NAME);		
		return configBean;

	}
	 /**
	 * returns the part of the runtime scope key that follows the closing
	 * curly brace, or the whole key if it contains none
	 * @param resourceID
	 * @return the local name
	 */
	 public static String getLocalNameFromScopeKey(String resourceID) {
		// Example: "{ns}Orders" gives "Orders". With no '}', indexOf returns -1, so the substring
		// starts at 0 and the key comes back whole. A null key throws NullPointerException.
		return resourceID.substring(resourceID.indexOf('}') + 1,
				resourceID.length());
	}
}
