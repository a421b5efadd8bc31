package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.centrasitecommunication.CSCommunicationManager;
import com.zallador.pg.centrasitecommunication.CentraSiteCommunication;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

/**
 * This class acts as the concrete Callout handler for Cache events that occur
 * regarding the CentraSite communication. 
 */
public class CSCommunicationCacheListener implements EntryListenerCallOut {

	public CSCommunicationCacheListener() {
		super();
	}

	/**
	 * Implementation containing handling on deleting entry from the cache
	 */
	@Override
	public void elementDeleted(Object inKey, Object inOldValue) {
		// nothing to do
	}

	/**
	 * Implementation containing handling on inserting entry into the cache
	 */
	@Override
	public void elementInserted(Object inKey, Object inNewValue) {
		// Inserts and updates share one path: a valid new value is pushed into the local
		// CentraSite properties. Deletions change nothing locally.
		addCSCommunication(inKey, inNewValue);
	}

	/**
	 * Implementation containing handling on updating entry from the cache
	 */
	@Override
	public void elementUpdated(Object inKey, Object inNewValue) {
		addCSCommunication(inKey, inNewValue);
	}

    WmJournalLogger logger() {
		return BaseClusterDeploymentHelper.LOG_RES.logger();
	}
    
	/**
	 * Returns null for a null value or any non-CentraSiteCommunication value. It logs a warning
	 * first, naming the class and toString when the value is not null.
	 */
	private CentraSiteCommunication extractCSCommunication(Object inObject) {
		CentraSiteCommunication csCommunication = null;
		if(inObject instanceof CentraSiteCommunication) {
			csCommunication = (CentraSiteCommunication)inObject;
		}
		else {
			if (inObject == null) {
				logger().warn("0010.0847");
			}
			else {
				Object[] params = new Object[] {inObject.getClass().getName(), inObject.toString()};
				logger().warn("0010.0846", params);
			}
		}
		return csCommunication;
	}
	
	/**
	 * logic to handle entry addition to cache.  Provides 
	 * common code to the "inserted" and "updated" implementations
	 * @param inKey key of the new value
	 * @param inNewValue new value extracted and added to cache
	 */
	protected void addCSCommunication(Object inKey, Object inNewValue) {
		CentraSiteCommunication csCommunication = extractCSCommunication(inNewValue);
		// Only a CentraSiteCommunication value updates the properties. Anything else is dropped
		// after the warning, with the key logged at debug.
		if(csCommunication != null) {
			if (logger().isDebugEnabled()) {
				Object[] params = new Object[] {csCommunication.getTargetName()};
				logger().debug("0010.0847", params);
			}
			CSCommunicationManager.getInstance().updateProperties(csCommunication);
		}
		else if(logger().isDebugEnabled()) {
			Object[] params = new Object[] {"entryInserted", inKey};
			logger().debug("0010.0848", params);
		}
	}
}
