/*
 * Declares a cache holding one API portal communication object and a list of portal configuration
 * maps, with listener registration returning a handle that is later passed to removeCacheListener.
 */
package com.zallador.pg.pgmen.cache;

import com.zallador.pg.apiportal.APIPortalCommunication;

import java.util.List;
import java.util.Map;

public interface APIPortalCommunicationCache
{
	/**
	 * Key names for the communication detail entry and the portal config entries.
	 */
	public static final String CACHE_KEY_COMM_DETAIL = "APIPortalCommunicationDetail";
	public static final String CACHE_KEY_PORTAL_CONFIG = "APIPortalConfig";
	public void addAPIPortalCommunication(APIPortalCommunication inCommunication);
	public APIPortalCommunication getAPIPortalCommunication();
	public void addAPIPortalConfig(Map<String,Object> aPIPortalConfig);
	public void deleteAPIPortalConfig(Map<String,Object> aPIPortalConfig);
	public List<Map<String,Object>> getAllAPIPortalConfigs();
	GenericEntryListener addCacheListener(EntryListenerCallOut inListener);
	void removeCacheListener(GenericEntryListener inListener);
}
