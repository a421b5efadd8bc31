/*
 * Pushes EDA communication settings received through a cluster cache entry to this node's
 * EDACommunicationManager. Inserted and updated entries are cast to EDACommunication, their flags
 * and report interval are logged, and updateProperties applies them. A null or wrongly typed value
 * is logged with its key and changes nothing. Deletions are ignored, so local settings stay as
 * they were.
 */
package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.eda.EDACommunication;
import com.zallador.pg.eda.EDACommunicationManager;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

public class EDACommunicationCacheListener 
							implements EntryListenerCallOut {
    private static final WmJournalLogger logger = BaseClusterDeploymentHelper.LOG_RES.logger();

	@Override
	public void elementDeleted(Object inKey, Object inOldValue) {
	}

	@Override
	public void elementInserted(Object inKey, Object inNewValue) {
		updateEDACommunication(inKey, inNewValue);
	}

	@Override
	public void elementUpdated(Object inKey, Object inNewValue) {
		updateEDACommunication(inKey, inNewValue);
	}
	
    private void updateEDACommunication(Object inKey, Object inNewValue) {
    	EDACommunication edaCommn = null;
    	// A null value skips extraction, leaving edaCommn null, so the else branch below also
    	// runs.
    	if (null == inNewValue) {
            logger.info("0205.0626", inKey);
    	} else {
    		edaCommn = extractEDACommunication(inNewValue);
    	}

    	if (null != edaCommn) {
			logger.info("0205.0625", new Object[] { Boolean.valueOf(edaCommn.isEmitToDefaultEndpoint()),
					Boolean.valueOf(edaCommn.isEmitToSqlEndpoint()), Boolean.valueOf(edaCommn.isPublishErrorEvents()), 
					Boolean.valueOf(edaCommn.isPublishLifeCycleEvents()),
					Boolean.valueOf(edaCommn.isPublishPolicyViolationEvents()), 
					Boolean.valueOf(edaCommn.isPerfDataEnabled()), Integer.valueOf(edaCommn.getReportInterval())
			});
    		EDACommunicationManager.getInstance().updateProperties(edaCommn);
    	} else {
            logger.info("0205.0626", inKey);
    	}
    }	
    
    private EDACommunication extractEDACommunication(Object inObject) {
    	try {
    		// A value of another type makes the cast throw ClassCastException, which is caught,
    		// logged with the value's class and text, and turned into a null return.
    		return (EDACommunication)inObject;
    	} catch (Exception e) {
            Object[] params = { inObject.getClass().getName(), inObject.toString() };
            logger.error("0205.0627", params);
    	}
    	return null;
    }


}
