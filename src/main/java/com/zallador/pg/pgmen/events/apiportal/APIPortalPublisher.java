/*
 * Defines the contract for the component that manages the registered API Portal instances. It
 * covers their lifecycle through init and destroy, a connectivity test for one instance, and
 * switches for which event categories are published. Boolean getters return boxed Boolean values,
 * while the setters take primitives.
 */
package com.zallador.pg.pgmen.events.apiportal;

import java.util.Collection;

/**
 * Interface for API Portal instances publisher.
 */
public interface APIPortalPublisher {
	public static final String BEAN_NAME = "APIPortalPublisher";

	public void init();
	
	public void destroy();
	
	public void test(APIPortalInstance inst) throws Exception;

	public Boolean isPubErrorEventsEnabled();
	
	public void setPubErrorEventsEnabled(boolean enabled);

	public Boolean isPubLifecycleEventsEnabled();
	
	public void setPubLifecycleEventsEnabled(boolean enabled);

	public Boolean isPubPolicyViolationEventsEnabled();
	
	public void setPubPolicyViolationEventsEnabled(boolean enabled);

	public int getReportInterval();
	
	public void setReportInterval(int reportInterval);
	
	public Boolean isPdEnabled();

	public void setPdEnabled(boolean pdEnabled);
	
	public Collection<APIPortalInstance> getAPIPortalInstances();
	
	public void addAPIPortalInstance(APIPortalInstance instance);
	
	public APIPortalInstance removeAPIPortalInstance(String name);

}
