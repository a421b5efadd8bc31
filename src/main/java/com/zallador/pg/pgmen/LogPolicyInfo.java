package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.LogFrequencyType;

import java.io.Serializable;

/**
 * This class is an event-based policy wrapping log events.
 *
 */
public class LogPolicyInfo extends EventPolicyInfo implements Serializable {
    /**
     * Changing this value stops previously serialized log policies from being read back.
     */
    private static final long serialVersionUID = 1L;

    /** frequency of log filter */
    protected LogFrequencyType _frequency = null;

    /** flag whether the acquired logs are stored zipped **/
    private String storeAsZip = "true";

    /**
    * Constructs a LogPolicyInfo
    *
    * @param policyName The policy name
    * @param apiName the API Name (alias)
    * @param policyType the policy type.
    */
    public LogPolicyInfo(String policyName, String apiName, PolicyType policyType) {
        super(policyName, apiName, policyType);
    }

     /**
     * Set the frequency of logging.
     *
     * @param frequency the type of the log
     */
    public void setFrequency(LogFrequencyType frequency) {
        this._frequency = frequency;
    }

    /**
     * Get the log frequency
     *
     * @return frequency
     */
    public LogFrequencyType getFrequency() {
        return _frequency;
    }

    /**
     * Returns true as log entries are written as seen.
     */
    @Override
    public boolean evaluatePolicyImmediately() {
        // Log policies act on each event as it is added, instead of waiting for a scheduled
        // aggregation.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEventTypeSupported(EventType type) {
        // Every event type except Monitor and PerformanceData is accepted, so any type added later
        // is supported by default.
        return ((type != EventType.Monitor) && (type != EventType.PerformanceData));
    }

    /**
     * Returns the flag storeAsZip.
     *
     * @return the storeAsZip flag
     */
    public String getStoreAsZip() {
        // Held as text rather than a boolean, and "true" by default; callers have to compare the
        // string.
        return storeAsZip;
    }

    /**
     * Sets the flag storeAsZip.
     *
     * @param storeAsZip the storeAsZip flag
     */
    public void setStoreAsZip(String storeAsZip) {
        this.storeAsZip = storeAsZip;
    }

}
