package com.zallador.pg.pgmen.events.des;

/**
 * The <code>DESPublisher</code> encapsulates the configuration and management logic related to the 
 * use of Digital Event Services for a PG instance.
 */
public interface DESPublisher {

    /**
     * Key under which the publisher is looked up as a bean.
     */
    public static final String BEAN_NAME = "desPublisher";

    /**
     * Initializes Digital Event Services support.
     *
     * @throws Exception if initialization fails
     */
    public void onInit() throws Exception;

    /**
     * Unlike onInit, this declares no checked exception, so implementations must handle their own
     * failures.
     */
    public void init();


    /**
     * Called on shutdown as a cleanup method.
     */
    public void destroy();


    /**
     * Returns whether or not DigitalEventServices publishing of ErrorEvents is enabled.
     *
     * @return true if DigitalEventServices publishing of ErrorEvents is enabled, false otherwise
     */
    public Boolean isPubErrorEventsEnabled();


    /**
     * Sets whether or not DigitalEventServices publishing of ErrorEvents is enabled.
     *
     * @param status  DigitalEventServices publishing of ErrorEvents enabled status
     */
    public void setPubErrorEventsEnabled(boolean status);


    /**
     * Returns whether or not DigitalEventServices publishing of Life-Cycle Events is enabled.
     *
     * @return true if DigitalEventServices publishing of Life-Cycle Events is enabled, false otherwise
     */
    public Boolean isPubLifecycleEventsEnabled();


    /**
     * Sets whether or not DigitalEventServices publishing of Life-Cycle Events is enabled.
     *
     * @param status  DigitalEventServices publishing of Life-Cycle Events enabled status
     */
    public void setPubLifecycleEventsEnabled(boolean status);


    /**
     * Returns whether or not DigitalEventServices publishing of PolicyViolation Events is enabled.
     *
     * @return true if DigitalEventServices publishing of PolicyViolation Events is enabled, false otherwise
     */
    public Boolean isPubPolicyViolationEventsEnabled();


    /**
     * Sets whether or not DigitalEventServices publishing of PolicyViolation Events is enabled.
     *
     * @param status  DigitalEventServices publishing of PolicyViolation Events enabled status
     */
    public void setPubPolicyViolationEventsEnabled(boolean status);


    /**
     * Gets the PerformanceData report interval.
     *
     * @return the PerformanceData report interval
     */
    public int getReportInterval();


    /**
     * Sets the PerformanceData report interval.
     *
     * @param reportInterval  the report interval
     */
    public void setReportInterval(int reportInterval);


    /**
     * Returns whether or not DigitalEventServices publishing of PerformanceData Metrics is enabled.
     *
     * @return true if DigitalEventServices publishing of PerformanceData Metrics is enabled, false otherwise
     */
    public Boolean isPdEnabled();


    /**
     * Sets whether or not DigitalEventServices Publishing of PerformanceData Metrics is enabled.
     *
     * @param status  DigitalEventServices publishing of PerformanceData Metrics enabled status
     */
    public void setPdEnabled(boolean status);
}
