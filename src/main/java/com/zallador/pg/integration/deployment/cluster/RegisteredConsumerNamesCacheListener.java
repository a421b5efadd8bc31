/*
 * Keeps the local RegisteredConsumerNamesManager in step with cluster cache events for registered
 * consumer names. Inserts and updates share addConsumerNames, which converts the cached Document
 * into RegisteredConsumerNames, adds it and stores the names. A delete first asks okToDelete
 * whether the manager already holds names under the same service name, and only then removes them
 * and stores. A null or non-Document value is logged and ignored, so nothing is written.
 */
package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.RegisteredConsumerNamesCache;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.w3c.dom.Document;

public class RegisteredConsumerNamesCacheListener implements EntryListenerCallOut {

	@Override
	public void elementDeleted(Object inKey, Object inOldValue) {
		//if no names instance currently present, silently ignore, else update local cache and file.
		RegisteredConsumerNames subject = extractNames(inOldValue);
		if (subject != null) {
			if (logger().isDebugEnabled()) {
				Object[] params = {subject.getServiceName()};
				logger().debug("0010.0328", params);
			} 
			// If the manager has no entry under this service name, removal is skipped and only a
			// debug message with the key is left. A delete for names this member never loaded
			// therefore changes nothing.
			if (okToDelete(subject)) {
				RegisteredConsumerNamesManager.getInstance().removeRegisteredConsumerNames(subject);
				RegisteredConsumerNamesManager.getInstance().storeRegisteredNames();
			} else {
				if (logger().isDebugEnabled()) {
					Object[] params = {"entryDeleted", inKey };
					logger().debug("0010.0340", params);
				} 
			}
		}
	}

	/**
	 * Serves both inserts and updates. The key is used only in the debug message written when the
	 * value cannot be converted.
	 */
	protected void addConsumerNames(Object inKey, Object inNewValue) {
		RegisteredConsumerNames subject = extractNames(inNewValue);
		if (subject != null) {
			if (logger().isDebugEnabled()) {
				Object[] params = {subject.getServiceName()};
				logger().debug("0010.0329", params);
			} 
			RegisteredConsumerNamesManager.getInstance().addRegisteredConsumerNames(subject);
			RegisteredConsumerNamesManager.getInstance().storeRegisteredNames();
		} else {
			if (logger().isDebugEnabled()) {
				Object[] params = {"entryInserted", inKey };
				logger().debug("0010.0340", params);
			} 
		}
}

	@Override
	public void elementInserted(Object inKey, Object inNewValue) {
		addConsumerNames(inKey, inNewValue);
	}

	@Override
	public void elementUpdated(Object inKey, Object inNewValue) {
		// Update implementation same as elementInserted, thus call common processing here.
		addConsumerNames(inKey, inNewValue);
	}

	/**
	 * True only when lookupRegisteredNames finds an entry for the subject's service name. The
	 * check compares by service name alone, not by the whole names object.
	 */
	boolean okToDelete(RegisteredConsumerNames inSubject) {
		return ((retrieveNames(inSubject.getServiceName())) != null);
	}

	RegisteredConsumerNames retrieveNames(String inName) {
		return RegisteredConsumerNamesManager.getInstance().lookupRegisteredNames(inName);
	}

	/**
	 * Returns null unless the value is a Document, and logs a different warning for a null value
	 * than for a value of another type.
	 */
	private RegisteredConsumerNames extractNames(Object inObject) {
		RegisteredConsumerNames returnNames = null;
		if (inObject instanceof Document) {
			Document namesDoc = (Document) inObject;
			returnNames = RegisteredConsumerNamesCache.docToNames(namesDoc);
		} else if (inObject == null) {
			logger().warn("0010.0341");
		} else {
			Object[] params = { inObject.getClass().getName(), inObject.toString() };
			logger().warn("0010.0342", params);
		}
		return returnNames;
	}

	WmJournalLogger logger() {
		return BaseClusterDeploymentHelper.LOG_RES.logger();
	}
}
