package com.zallador.pg.pgmen;

import com.google.common.collect.Maps;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * This abstract class is the base class for raw event-based policies and scoped event-based policies.
 * The following fields (optional) can be set using the inherited setters:
 * <ul>
 *     <li>reportName</li>
 *     <li>apiId</li>
 *     <li>apiName</li>
 *     <li>asyncEvaluationFlag</li>
 *     <li>asyncReportingFlag</li>
 * </ul>
 *
 */
public abstract class EventPolicyInfo implements IPolicyInfo {

    /**
     * IPolicyInfo extends Serializable, so changing this value stops instances serialized under
     * the old value from being read back.
     */
    private static final long serialVersionUID = 1L;

    protected PolicyType _policyType = null;

    /** policy name */
    protected String _name = null;

    /** optional reportName, if null use _name */
    protected String _reportName = null;

    /** optional apiName */
    protected String _apiName = null;

    /** optional apiId */
    protected String _apiId = null;

    /** optional apiVersion */
    protected String _apiVersion = null;

    /** The policy interval unit */
    protected String intervalUnit = "minutes";

    /** The policy actual interval */
    protected String actualInterval = "0";

    /** schedule, used only for time-based policy */
    Schedule _schedule = null;

    /** optional, if true, evaluation is an Asynchronous call */
    protected boolean _asyncEvaluationFlag = true;

    /** optional, if true, reporting is an Asynchronous call */
    protected boolean _asyncReportingFlag = true;

    /**
     * Written only by setApiName, together with _apiName, and copied by
     * ScopedEventPolicyInfo.cloneWrapper.
     */
    protected String _serviceDisplayName = null;

    /** destination configurations, supporting multiple destinations */
    Map<DestinationConfigType, DestinationConfig> _destinationConfigs = new EnumMap<>(DestinationConfigType.class);

    /**
     * Null means no scope was set; getScope then reports Service.
     */
    private PolicyScope _serviceScope;

    /**
     * Flag indicates whether to use a separate counter or use an existing counter for the throttle policy.
     */
    protected Boolean useSeparateCounter = false;

    /**
     * Constructs an EventPolicyInfo, the default policy scope is Service, set it to other value if needed.
     *
     * @param name the policy name
     * @param apiName the API name (alias) of the event based policy
     * @param policyType - The policy type of this event based policy.
     */
    public EventPolicyInfo(String name, String apiName, PolicyType policyType) {
        _name = name;
        _apiName = apiName;
        _policyType = policyType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PolicyType getPolicyType() {
        return _policyType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPolicyType(PolicyType policyType) {
        _policyType = policyType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return _name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setName(String name) {
        _name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getReportName() {
        // Falls back to the policy name, so the report name is null only when the name is too.
        if (_reportName == null) {
            return _name;
        }
        return _reportName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReportName(String name) {
        _reportName = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getApiId() {
        return _apiId;
    }

    /**
     * {@inheritDoc}.
     * This is optional.
     */
    @Override
    public void setApiId(String apiId) {
        _apiId = apiId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEvaluationAsynchronous() {
        return _asyncEvaluationFlag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEvaluationAsynchronous(boolean flag) {
        _asyncEvaluationFlag = flag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReportingAsynchronous() {
        return _asyncReportingFlag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReportingAsynchronous(boolean flag) {
        _asyncReportingFlag = flag;
    }

    /**
     * Gets destination configurations.
     */
    public Map<DestinationConfigType, DestinationConfig> getDestinationConfigs() {
        // Returns the live map rather than a copy: changes made through it alter this policy and
        // what equals compares.
        return _destinationConfigs;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public PolicyScope getScope() {
        return (_serviceScope == null) ? PolicyScope.Service : _serviceScope;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void setScope(PolicyScope inScope) {
        this._serviceScope = inScope;
    }

    /**
     * Sets destination configuration, if there are more than one configurations of same
     * type, the last one takes effect.
     *
     * @param destinationConfig
     *
     * @return the previous configuration of the same type, or {@code null}
     *         if there was none.
     */
    public DestinationConfig setDestinationConfig(DestinationConfig destinationConfig) {
        // The map is keyed by config type, so a second config of the same type replaces the first
        // and is returned. The argument must not be null.
        return _destinationConfigs.put(destinationConfig.getConfigType(), destinationConfig);
    }

    /**
     * Gets the destination config of given type, or null if not exist.
     */
    public DestinationConfig getDestinationConfig(DestinationConfigType configType) {
        return _destinationConfigs.get(configType);
    }

    /**
    * Helper function to check if this is an aggregate policy info
    *
    * @return True if the policy type is aggregate.
    */
    @Override
    public boolean isAggregatePolicy() {
        // Requires a policy type to have been set.
        return _policyType.isAggregatePolicy();
    }

    @Override
    public void setApiName(String serviceDisplayName) {
        // After this call both fields hold the same value.
        this._serviceDisplayName = serviceDisplayName;
        this._apiName = serviceDisplayName;
    }

    /**
     * Get the Service Name (alias) for this policy.
     */
    @Override
    public String getApiName() {
        if(_serviceDisplayName == null) {
            return _apiName;
        }
        return _apiName;
    }

    @Override
    public boolean equals(Object o) {

        // Equality covers api id, name, policy type and destination configs only. Report name, api
        // name, scope, schedule and intervals are ignored. This instance needs a non-null api id
        // and name.
        if (o instanceof EventPolicyInfo) {
            EventPolicyInfo otherPolicyInfo = (EventPolicyInfo) o;

            return (this.getApiId().equals(otherPolicyInfo.getApiId()) && this.getName().equals(otherPolicyInfo.getName()) && this.getPolicyType() == otherPolicyInfo.getPolicyType() &&
                    Maps.difference(this.getDestinationConfigs(), otherPolicyInfo.getDestinationConfigs()).areEqual());
        }

        return false;
    }

    @Override
    public String getApiVersion() {
        return _apiVersion;
    }

    @Override
    public void setApiVersion(String _apiVersion) {
        this._apiVersion = _apiVersion;
    }

    @Override
    public int hashCode() {
        // Hashes on the api id alone, which equals also compares, so equal policies get equal
        // hashes. All policies of one API share a hash.
        return Objects.hashCode(this.getApiId());
    }

    @Override
    public String getIntervalUnit() {
        return this.intervalUnit;
    }

    @Override
    public void setIntervalUnit(String intervalUnit) {
        // Stored as given, with no check against a known set of units; the default is "minutes".
        this.intervalUnit = intervalUnit;
    }

    @Override
    public String getActualInterval() {
        return this.actualInterval;
    }

    @Override
    public void setActualInterval(String actualInterval) {
        // Kept as text and not parsed here; the default is "0".
        this.actualInterval = actualInterval;
    }

    @Override
    public Boolean getUseSeparateCounter() { return useSeparateCounter; }

    @Override
    public void setUseSeparateCounter(Boolean useSeparateCounter) { this.useSeparateCounter = useSeparateCounter; }

    /**
     * There is no setter; the package-private field is written directly, for example by
     * ScopedEventPolicyInfo.cloneWrapper.
     */
    public Schedule getSchedule() {
        return this._schedule;
    }

    /** optional registry key of the API the policy belongs to */
    protected String _serviceKey = null;

    /** The service name is the API's id. */
    @Override
    public String getServiceName() {
        return getApiId();
    }

    @Override
    public void setServiceName(String inSvcName) {
        setApiId(inSvcName);
    }

    /** The service display name is the API's name. */
    @Override
    public String getServiceDisplayName() {
        return getApiName();
    }

    @Override
    public void setServiceDisplayName(String inBareSvcName) {
        setApiName(inBareSvcName);
    }

    @Override
    public String getServiceVersion() {
        return getApiVersion();
    }

    @Override
    public void setServiceVersion(String inServiceVersion) {
        setApiVersion(inServiceVersion);
    }

    @Override
    public String getServiceKey() {
        return _serviceKey;
    }

    @Override
    public void setServiceKey(String inServiceKey) {
        _serviceKey = inServiceKey;
    }
}
