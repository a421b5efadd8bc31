package com.zallador.pg.apiportal;

import java.io.Serializable;

/**
 * Serializable holder for the API Portal publishing settings. Every flag defaults to false and the
 * report interval to 0 until set.
 */
public class APIPortalCommunication implements Serializable
{
    /**
     * Fixed version id. Changing it breaks deserialization of instances serialized earlier.
     */
    private static final long serialVersionUID = 1L;

    private boolean publishLifeCycleEvents = false;
    private boolean publishPolicyViolationEvents = false;
    private boolean publishErrorEvents = false;
    private boolean perfDataEnabled = false;
    /**
     * No unit is fixed here. It is stored and saved as a plain int, for example 60 becomes the
     * property text "60".
     */
    private int reportInterval;

    /**
     * @return the publishLifeCycleEvents
     */
    public boolean getPublishLifeCycleEvents()
    {
        return publishLifeCycleEvents;
    }

    /**
     * @param publishLifeCycleEvents the publishLifeCycleEvents to set
     */
    public void setPublishLifeCycleEvents(boolean publishLifeCycleEvents)
    {
        this.publishLifeCycleEvents = publishLifeCycleEvents;
    }

    /**
     * @return the publishPolicyViolationEvents
     */
    public boolean getPublishPolicyViolationEvents()
    {
        return publishPolicyViolationEvents;
    }

    /**
     * @param publishPolicyViolationEvents the publishPolicyViolationEvents to set
     */
    public void setPublishPolicyViolationEvents(boolean publishPolicyViolationEvents)
    {
        this.publishPolicyViolationEvents = publishPolicyViolationEvents;
    }

    /**
     * @return the publishErrorEvents
     */
    public boolean getPublishErrorEvents()
    {
        return publishErrorEvents;
    }

    /**
     * @param publishErrorEvents the publishErrorEvents to set
     */
    public void setPublishErrorEvents(boolean publishErrorEvents)
    {
        this.publishErrorEvents = publishErrorEvents;
    }

    /**
     * @return the perfDataEnabled
     */
    public boolean getPerfDataEnabled()
    {
        return perfDataEnabled;
    }

    /**
     * @param perfDataEnabled the perfDataEnabled to set
     */
    public void setPerfDataEnabled(boolean perfDataEnabled)
    {
        this.perfDataEnabled = perfDataEnabled;
    }

    /**
     * @return the reportInterval
     */
    public int getReportInterval()
    {
        return reportInterval;
    }

    /**
     * @param reportInterval the reportInterval to set
     */
    public void setReportInterval(int reportInterval)
    {
        this.reportInterval = reportInterval;
    }

}
