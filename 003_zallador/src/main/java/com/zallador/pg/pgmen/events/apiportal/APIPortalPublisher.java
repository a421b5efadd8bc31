package com.zallador.pg.pgmen.events.apiportal;

import java.util.Collection;

/**
 * Interface representing the API Portal Publisher, which manages the API Portal instances
 * and the publishing settings.
 */
public interface APIPortalPublisher {

    // spring bean name
    public static final String BEAN_NAME = "APIPortalPublisher";

    /**
     * Initializes the API Portal publisher.
     */
    void init();

    /**
     * Destroys the API Portal publisher.
     */
    void destroy();

    /**
     * Indicates if error events are published to API Portal.
     */
    Boolean isPubErrorEventsEnabled();

    /**
     * Sets whether or not error events are published to API Portal.
     */
    void setPubErrorEventsEnabled(boolean pubErrorEvents);

    /**
     * Indicates if lifecycle events are published to API Portal.
     */
    Boolean isPubLifecycleEventsEnabled();

    /**
     * Sets whether or not lifecycle events are published to API Portal.
     */
    void setPubLifecycleEventsEnabled(boolean pubLifecycleEvents);

    /**
     * Indicates if policy violation events are published to API Portal.
     */
    Boolean isPubPolicyViolationEventsEnabled();

    /**
     * Sets whether or not policy violation events are published to API Portal.
     */
    void setPubPolicyViolationEventsEnabled(boolean pubPolicyViolationEvents);

    /**
     * Retrieves the reporting interval to publish the metrics to API Portal.
     */
    int getReportInterval();
    
    /**
     * Sets the reporting interval to publish the metrics to API Portal.
     */
    void setReportInterval(int reportInterval);
    
    /**
     * Indicates if the performance data endpoint has been enabled.
     */
    Boolean isPdEnabled();

    /**
     * Sets whether or not the performance data endpoint has been enabled.
     */
    void setPdEnabled(boolean pdEnabled);

    /**
     * Collection of API Portal instances.
     */
    Collection<APIPortalInstance> getAPIPortalInstances();
    
    /**
     * Adds an API Portal instance to the publisher.
     */
    void addAPIPortalInstance(APIPortalInstance apiPortalInstance);
    
    /**
     * Removes an API Portal instance by name.
     */
    APIPortalInstance removeAPIPortalInstance(String apiPortalName);
   
}
