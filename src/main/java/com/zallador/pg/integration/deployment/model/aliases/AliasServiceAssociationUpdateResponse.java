/*
 * Reports the result of updating an alias's service associations: the alias name, the set of
 * associated service names, and a status code and message. The names live in a lazily created
 * HashSet, so duplicates collapse and iteration order is not fixed. The getter, add and clear
 * methods call ensureServiceNames() first so the set is never null when they use it, and the
 * getter and setter copy the set instead of sharing it.
 */
package com.zallador.pg.integration.deployment.model.aliases;

import com.zallador.pg.util.CollectionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AliasServiceAssociationUpdateResponse {

	protected String aliasName;
	protected Set<String> serviceNames;
	protected String statusCode;
	protected String statusMessage;

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String inName) {
		aliasName = inName;
	}

	/**
	 * Gets a copy of the service names.
	 */
	public Collection<String> getServiceNames() {
		ensureServiceNames();
		final HashSet<String> returnList = new HashSet<String>();
		returnList.addAll(serviceNames);
		return returnList;
	}

	public void setServiceNames(Collection<String> inList) {
		serviceNames = new HashSet<String>();
		if (neitherNullNorEmpty(inList)) {
			serviceNames.addAll(inList);
		}
	}

	public void addServiceNames(String...inNames ) {
		ensureServiceNames();
		for (final String nextName : inNames) {
			// Only names passing CollectionUtils.neitherNullNorEmpty are kept; passing "a" twice
			// stores one entry because the set drops the repeat.
			if (neitherNullNorEmpty(nextName)) {
				serviceNames.add(nextName);
			}
		}
	}

	/**
	 * Empties the service-name set; creating it first means an object that was never filled does
	 * not throw a NullPointerException here.
	 */
	public void clearConsumerNames() {
		ensureServiceNames();
		serviceNames.clear();
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String inCode) {
		statusCode = inCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String inMessage) {
		statusMessage = inMessage;
	}

	//---------------------------------------------------------------------
	// identity methods
	//---------------------------------------------------------------------
	
	private static final String NL = System.getProperty("line.separator");
	
	public String inspect() {
		final StringBuilder buff = new StringBuilder("AliasServiceAssociationUpdateResponse:");
		buff.append(NL).append("...aliasName(").append(aliasName).append(")");

		// Prints a count header and one line per name when the set has entries, otherwise a fixed
		// no-names line.
		if (neitherNullNorEmpty(serviceNames)) {
			buff.append(NL).append("...service names(").append(serviceNames.size()).append("):");
			for (final String nextName : serviceNames) {
				buff.append(NL).append("......").append(nextName).append(")");
			}
		} else {
			buff.append(NL).append("...NO service names!");
		}
		buff.append(NL).append("...statusCode(").append(statusCode).append(")");
		buff.append(NL).append("...statusMsg(").append(statusMessage).append(")");
		return buff.toString();
	}
	
	private void ensureServiceNames() {
		if (serviceNames == null) {
			serviceNames = new HashSet<String>();
		}
	}

	private static boolean neitherNullNorEmpty(Collection<?> inCollection) {
		return CollectionUtils.neitherNullNorEmpty(inCollection);
	}
	
	private static boolean neitherNullNorEmpty(String inString) {
		return CollectionUtils.neitherNullNorEmpty(inString);
	}

}
