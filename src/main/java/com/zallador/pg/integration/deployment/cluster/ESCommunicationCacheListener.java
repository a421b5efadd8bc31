/*
 * Pushes Elasticsearch communication settings received through a cluster cache entry to this
 * node's ESCommunicationManager. Inserted and updated values are cast to ESCommunication, logged
 * with protocol, host, user name, event flags and report interval, and applied with
 * updateProperties. A null or wrongly typed value is only logged with its key. Deletions are
 * ignored and leave the current settings in place.
 */
package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.elasticsearch.ESCommunication;
import com.zallador.pg.elasticsearch.ESCommunicationManager;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

public class ESCommunicationCacheListener 
							implements EntryListenerCallOut {
    private static final WmJournalLogger logger = BaseClusterDeploymentHelper.LOG_RES.logger();

	@Override
	public void elementDeleted(Object inKey, Object inOldValue) {
	}

	@Override
	public void elementInserted(Object inKey, Object inNewValue) {
		updateESCommunication(inKey, inNewValue);
	}

	@Override
	public void elementUpdated(Object inKey, Object inNewValue) {
		updateESCommunication(inKey, inNewValue);
	}
	
    private void updateESCommunication(Object inKey, Object inNewValue) {
    	ESCommunication esCommunication = null;
    	// A null value never reaches the cast, so esCommunication stays null and the else branch
    	// below also logs the key.
    	if (null == inNewValue) {
            logger.info("0010.0403", inKey);
    	} else {
    		esCommunication = extractESCommunication(inNewValue);
    	}

    	if (null != esCommunication) {
			// the password is masked so it never reaches the log
			logger.info("0010.0402", new Object[] { esCommunication.getProtocal(), esCommunication.getHostName(),
					esCommunication.getUserName(), "********",
					Boolean.valueOf(esCommunication.getPublishErrorEvents()),
					Boolean.valueOf(esCommunication.getPublishLifeCycleEvents()), 
					Boolean.valueOf(esCommunication.getPublishPolicyViolationEvents()),
					Boolean.valueOf(esCommunication.getPerfDataEnabled()), 
					Integer.valueOf(esCommunication.getReportInterval())
			});
    		ESCommunicationManager.getInstance().updateProperties(esCommunication);
    	} else {
            logger.info("0010.0403", inKey);
    	}
    }	
    
    private ESCommunication extractESCommunication(Object inObject) {
    	try {
    		// A mismatched type throws ClassCastException from the cast, which is caught here and
    		// reported with the class name and text before returning null.
    		return (ESCommunication)inObject;
    	} catch (Exception e) {
            Object[] params = { inObject.getClass().getName(), inObject.toString() };
            logger.error("0010.0404", params);
    	}
    	return null;
    }

}
