/*
 * Mirrors cluster cache events for OAuth2 client entries into the local ConsumerManager. Inserts
 * and updates both go through addConsumer, which turns the cached DOM Document into a Consumer,
 * sets the cache key on it as the access token when the consumer reports a token, then adds it and
 * stores the consumers. Deletes remove the token consumer and store again. A value that is null or
 * not a Document only logs a warning and changes nothing.
 */
package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.OAuth2TokensCache;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.w3c.dom.Document;

public class OAuth2ClientsCacheListener implements EntryListenerCallOut {
	@Override
	public void elementInserted(Object inKey, Object inNewValue) {
		addConsumer(inKey, inNewValue);
	}
	@Override
	public void elementUpdated(Object inKey, Object inNewValue) {
		// Update implementation same as elementInserted, thus call common processing here.
		addConsumer(inKey, inNewValue);
	}
	/**
	 * Returns null for any value that is not a Document, so callers must skip all processing on
	 * null. A null value and a value of the wrong type log different warnings, and the second one
	 * includes the class name and text of the value.
	 */
	private Consumer extractConsumer(Object inObject) {
		Consumer returnConsumer = null;
		if (inObject instanceof Document) {
			Document consumerDoc = (Document) inObject;
			returnConsumer = OAuth2TokensCache.docToConsumer(consumerDoc);
		} else if (inObject == null) {
			logger().warn("0010.0773");
		} else {
			Object[] params = { inObject.getClass().getName(), inObject.toString() };
			logger().warn("0010.0774", params);
		}
		return returnConsumer;
	}
	protected void addConsumer(Object inKey, Object inNewValue) {
		Consumer consumer = extractConsumer(inNewValue);
		if (consumer != null) {
			if (logger().isDebugEnabled()) {
				Object[] params = { consumer.getKey() };
				logger().debug("0010.0775", params);
			} 
				
			//set oauth token to the consumer before adding to manager. 	
			String accesstokenClientID = (String) inKey;	
			if (logger().isDebugEnabled()) {
				Object[] params = { consumer.isOAuth2tokenPresent(), consumer.getKey()};
				logger().debug("0010.0777", params);
			}
			// A null key is logged as an error, and the consumer is then neither added nor stored.
			if(accesstokenClientID != null){
				// The key becomes the access token only when the consumer reports a token present;
				// otherwise the consumer is added unchanged.
				if(consumer.isOAuth2tokenPresent()){
					consumer.setOAuth2AccessToken(accesstokenClientID);
				} 
				ConsumerManager.getInstance().addConsumer(consumer);
				ConsumerManager.getInstance().storeConsumers();
			} else {
				logger().error("0010.0776");
			}  
			
		}
	}

	WmJournalLogger logger() {
		return BaseClusterDeploymentHelper.LOG_RES.logger();
	}

	@Override
	public void elementDeleted(Object inKey, Object inOldValue) {
		// Removal works from the old value, so a deleted entry whose old value was null or not a
		// Document leaves the local consumer in place.
		Consumer subject = extractConsumer(inOldValue);
		if (subject != null) {
			if (logger().isDebugEnabled()) {
				Object[] params = { subject.getKey(), subject.getOAuth2ClientID()};
				logger().debug("0010.0844", params);
			} 
			ConsumerManager.getInstance().getOAuthConsumerManager().removeOAuth2TokenConsumer(subject);
			ConsumerManager.getInstance().storeConsumers();
		}
	}
}
