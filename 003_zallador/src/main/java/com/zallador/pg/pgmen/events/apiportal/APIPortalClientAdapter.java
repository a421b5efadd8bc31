/*
 * Holds the API portal publishing settings in memory: three event-kind flags and a
 * performance-data flag, all starting false, a report interval starting at 60, and a map of portal
 * instances keyed by each instance's ID. Each value changes only through its setter or the add and
 * remove methods, and init and destroy do nothing.
 */
package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class APIPortalClientAdapter implements APIPortalPublisher {
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(APIPortalClientAdapter.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader(); 
	private boolean isPubErrorEvents = false;
	private boolean isPubLifeCycleEvents = false;
	private boolean isPubPolicyViolationEvents = false;
	private boolean isPdEnabled = false;
	/**
	 * Returned exactly as last set; the setter does no range check, so zero or negative values are
	 * kept.
	 */
	private int reportInterval = 60;
	/**
	 * A plain HashMap with no synchronization, so the order of getAPIPortalInstances is
	 * unspecified.
	 */
	private Map<String, APIPortalInstance> apiportalInstances = new HashMap<String, APIPortalInstance>();
	private static final String PING_COMPONENT = "/apirepository/ping"; //$NON-NLS-1$

	/**
	 * Returns package name for use with LoggingResources.
	 * 
	 * @return bundle name
	 */
	protected String getBundleName() {
		return LOG_RES.bundleName();
	}
	
	public APIPortalClientAdapter() {}
	
	@Override
	public void init() {
		return;		
	}
	
	@Override
	public void destroy() {
		return;
	}

	@Override
	public Boolean isPubErrorEventsEnabled() {
		return isPubErrorEvents;
	}

	@Override
	public void setPubErrorEventsEnabled(boolean isEnabled) {
		isPubErrorEvents = isEnabled;
	}

	@Override
	public Boolean isPubLifecycleEventsEnabled() {
		return isPubLifeCycleEvents;
	}

	@Override
	public void setPubLifecycleEventsEnabled(boolean isEnabled) {
		isPubLifeCycleEvents = isEnabled;
	}

	@Override
	public Boolean isPubPolicyViolationEventsEnabled() {
		return isPubPolicyViolationEvents;
	}

	@Override
	public void setPubPolicyViolationEventsEnabled(boolean isEnabled) {
		isPubPolicyViolationEvents = isEnabled;
	}

	@Override
	public int getReportInterval() {
		return this.reportInterval;
	}
	
	@Override
	public void setReportInterval(int reportInterval) {
		this.reportInterval = reportInterval;
	}
	
	@Override
	public Boolean isPdEnabled() {
		return isPdEnabled;
	}
	@Override
	public void setPdEnabled(boolean newFlagValue) {
		isPdEnabled = newFlagValue;		
	}


	@Override
	public Collection<APIPortalInstance> getAPIPortalInstances() {
		// Returns the map's live values view, so later adds and removes show up in it, and
		// removing from it removes from the map.
		return apiportalInstances.values();
	}

	@Override
	public void addAPIPortalInstance(APIPortalInstance instance) {
		// An instance whose ID is already present replaces the earlier one; a null instance fails
		// with NullPointerException when getID is called.
		apiportalInstances.put(instance.getID(), instance);
	}

	@Override
	public APIPortalInstance removeAPIPortalInstance(String ID) {
		// Returns the removed instance, or null when no instance had that ID.
		return apiportalInstances.remove(ID);
	}

	
}
