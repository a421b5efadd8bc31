/*
 * Applies cluster cache entry events locally through APIPortalCommunicationMgr. Inserts and
 * updates share one path that picks the action by the value's type: an APIPortalCommunication
 * updates the communication settings, and a Map updates a portal configuration. Deletions act only
 * on Map values, removing the configuration named by its "id" entry. A null value is logged at
 * info level and any other type is logged as an error, with no local change in either case.
 */
package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.apiportal.APIPortalCommunication;
import com.zallador.pg.apiportal.APIPortalCommunicationMgr;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Map;

public class APIPortalCommunicationCacheListener implements EntryListenerCallOut {
	/**
	 * Logs through BaseClusterDeploymentHelper's logging resources rather than a logger of its
	 * own.
	 */
	private static  final WmJournalLogger logger= BaseClusterDeploymentHelper.LOG_RES.logger();
	@Override
	public void elementDeleted(Object inKey, Object inOldValue) {
		// On deletion the second argument is the old value, so the configuration to remove is
		// found from the entry's value, not from its key.
		delete(inKey, inOldValue);
		
	}
	
	
	@Override
	public void elementInserted(Object inKey, Object inNewValue) {
		update(inKey, inNewValue);
	}

	
	@Override
	public void elementUpdated(Object inKey, Object inNewValue) {
		update(inKey, inNewValue);
	}
	
	private void update(Object inKey, Object inNewValue){
		if (inNewValue == null){
			logger.info("0010.0453", inKey);
		}
		else if (inNewValue instanceof APIPortalCommunication){
			updateAPIPortalCommunication(inKey, inNewValue);
		}else if (inNewValue instanceof Map){
			updateAPIPortalConfig(inKey, inNewValue);
		}else{
			Object[] params = new Object[]{inNewValue.getClass().getName(), inNewValue.toString()};
			// Both the class name and the text of the unexpected value are logged, and nothing is
			// applied.
			logger.error("0010.0454", params);
		}
	}
	
	private void delete(Object inKey, Object inNewValue){
		if (inNewValue == null){
			logger.info("0010.0453", inKey);
		} 
		else if (inNewValue instanceof Map){
			deleteAPIPortalConfig(inKey, inNewValue);
		}else{
			Object[] params = new Object[]{inNewValue.getClass().getName(), inNewValue.toString()};
			logger.error("0010.0454", params);
		}
	}
	
	private void updateAPIPortalCommunication(Object inKey, Object inNewValue) {
		APIPortalCommunication apiportalComm = (APIPortalCommunication) inNewValue;
		logger.info("0010.0452", new Object[]{apiportalComm.getPublishErrorEvents(), apiportalComm.getPublishLifeCycleEvents(), 
    			apiportalComm.getPublishPolicyViolationEvents(), apiportalComm.getPerfDataEnabled(), apiportalComm.getReportInterval()});
    	APIPortalCommunicationMgr.getInstance().updateAPIPortalCommunication(apiportalComm);
	}
	
	private void updateAPIPortalConfig(Object inKey, Object inNewValue) {
		Map<String, Object> config = (Map<String, Object>) inNewValue;
		logger.info("0010.0459", new Object[]{config.get("id"), config.get("name"), config.get("url"), config.get("tenanat"), config.get("userName")});
    	APIPortalCommunicationMgr.getInstance().updateAPIPortalConfig(config);
	}
	
	private void deleteAPIPortalConfig(Object inKey, Object inNewValue) {
		Map<String, Object> config = (Map<String, Object>) inNewValue;
		logger.info("0010.0459", new Object[]{config.get("id"), config.get("name"), config.get("url"), config.get("tenanat"), config.get("userName")});
    	// Only the map's "id" entry, cast to String, picks what is removed; the other entries are
    	// just logged.
    	APIPortalCommunicationMgr.getInstance().deleteAPIPortalConfig((String)config.get("id"));
	}

}
