package com.zallador.pg.integration.deployment.cleanup;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.XMLUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

@SuppressWarnings("all")
public class AccessTokensCleanupManager {
	/**
	 * Both managers are looked up once, when this object is built; the service manager is looked
	 * up again on every getServiceManager call.
	 */
	static final PGLoggingResources LOG_RES = new PGLoggingResources (AccessTokensCleanupManager.class, PGLoggingResources.LoggingFacility.CORE);
	protected ConsumerManager cMgr = (ConsumerManager) ConfigUtil.getInstance().getBean("consumerManager");
	protected RegisteredConsumerNamesManager rcnMgr = (RegisteredConsumerNamesManager) ConfigUtil.getInstance().getBean("registeredNamesManager");
	
	/**
	 * Cleans all the expired API keys and the API keys of APIs that no longer exist on the server.
	 * 
	 */
	public void cleanAllStaleAccessTokens() {
		// get the service names and the API Key <consumers> from the Consumer Registered Names Object
		Map<String, List<String>>  allApiKeys = rcnMgr.getAllApiKeys();
		boolean isModified = false;
		
		// get all API Keys: <consumer> from the ConsumerManager Object
		Collection<Consumer> allApiKeysConsumers = cMgr.getAllApiKeys();
		// Expired keys are collected first and removed in a second pass, so nothing is removed
		// while the collection from getAllApiKeys is being walked.
		Collection<Consumer> keystoBeRemoved = new ArrayList<Consumer>();
		
		// get all the expired API Keys
		for (Consumer c : allApiKeysConsumers) {
			// Keys with no expiration date are never collected here, because checkExpiration
			// returns true for them.
			if (!checkExpiration(c)) {
				keystoBeRemoved.add(c);
			}
		}
		
		// remove the expired API Keys
		if (!keystoBeRemoved.isEmpty()) {
			isModified = true;
			for (Consumer expiredKeyConsumer : keystoBeRemoved) {
				cleanExpiredTokens(expiredKeyConsumer);
			}
		}
		
		if(allApiKeys != null) {
			// remove all the API Keys from the RegisteredConsumerNamesObject when the API (service) is deleted or renamed
			for (String serviceNameFromRCN : allApiKeys.keySet()) {
				// A registered service name that the service manager no longer knows, because it
				// was deleted or renamed, loses all its API keys.
				if (!getServiceManager().contains(serviceNameFromRCN)) {
					// delete the API Keys for the service
					List<String> apiKeysForService = allApiKeys.get(serviceNameFromRCN); // API keys registered for this service
					// The base deleteApiKeys re-reads the keys from rcnMgr. The list passed here
					// is used only by overriding classes.
					deleteApiKeys(serviceNameFromRCN, apiKeysForService);
					isModified = true;
				}
			}
		}
		
		//if there are changes 
		if (isModified) {
			// Both stores run only when something was removed. Registered names are stored before
			// consumers.
			rcnMgr.storeRegisteredNames();
			cMgr.storeConsumers();
		}
	}
	
	/**
	 * Cleans all the API keys related to an API, may be used to clean only the API keys corresponding
	 * to deleted or renamed service on the server.
	 * 
	 * @param serviceName The name of the service for which all the API keys are to be cleaned
	 */
	public void cleanAPIKeys(String serviceName) {
		List<String> allApiKeysForService = rcnMgr.getAllApiKeysForService(serviceName);
		boolean isModified = false;
		
		// A null or empty list leaves everything untouched, and nothing is stored.
		if (allApiKeysForService != null && !allApiKeysForService.isEmpty()) {
			deleteApiKeys(serviceName, allApiKeysForService);
			isModified = true;
		}
		
		if (isModified) {
			rcnMgr.storeRegisteredNames();
			cMgr.storeConsumers();
		}
	}
	
	/**
	 * Clean an expired API key.
	 * @param c - The expired API key of type consumer.
	 */
	protected void cleanExpiredTokens(Consumer c) {
		cMgr.removeApiKey(c.getKey());
		rcnMgr.removeApiKeyForService(c);
	}
	
	/**
	 * Gets the keys of all API keys of a service from the Consumer Registered Names Object,
	 * removes them from that object and removes each of them from the Consumer Manager.
	 * 
	 * @param serviceNameFromRCN The name of the service
	 * @param apiKeysForService The API keys registered for the service
	 */
	protected void deleteApiKeys(String serviceNameFromRCN, List<String> apiKeysForService) {
		// The keys are read before removeAllApiKeysForService drops the service's entry. Each of
		// them is then removed from the consumer manager.
		List<String> allApiKeysKeyForService = rcnMgr.getAllApiKeysKeyForService(serviceNameFromRCN);
		rcnMgr.removeAllApiKeysForService(serviceNameFromRCN);
		for(String uddiKey : allApiKeysKeyForService) {
			cMgr.removeApiKey(uddiKey);
		}
	}

	/**
	 * Checks the expiry of a Consumer object of type API key.
	 * @param apiKeyCon - The Consumer object
	 * @return True if not yet expired, else false
	 */
	protected boolean checkExpiration(Consumer apiKeyCon) {
		//For non-expiring keys, the expiration date is not set.
		if (apiKeyCon.getExpirationDate() != null) { 
			Date expiryDate = toDate(apiKeyCon.getExpirationDate());
			Date currentDate = new Date();
			// The check is strict, so a key whose expiry equals the current instant counts as
			// expired.
			return expiryDate.after(currentDate);
		}
		return true;
	}
	
	/**
	 * Converts the passed Gregorian [XML] calendar object into
	 * date.
	 *
	 * @param inCalendar The calendar object to be converted.
	 * @return Date for the given calendar.
	 */
	protected static Date toDate(XMLGregorianCalendar inCalendar)
	{
		Date returnDate = null;
		// A null calendar gives a null Date.
		if (inCalendar != null) {
			// The XML calendar goes to a Calendar and then to a Date through epoch milliseconds,
			// which keeps the instant whatever the time zone.
			Calendar tempCal = XMLUtils.toCalendar(inCalendar);
			returnDate = toDate(tempCal);
		}
		return returnDate;
	}
	/**
	 * Converts the passed calendar object into date.
	 *
	 * @param inCalendar The calendar object to be converted.
	 * @return Date for the given calendar.
	 */
	protected static Date toDate(Calendar inCalendar)
	{
		Date returnDate = null;
		if (inCalendar != null)
			returnDate = new Date( inCalendar.getTimeInMillis() );
		return returnDate;
	}
	
	public ServiceManager getServiceManager() {
		return (ServiceManager) ConfigUtil.getInstance().getBean("serviceManager");
	}
}
