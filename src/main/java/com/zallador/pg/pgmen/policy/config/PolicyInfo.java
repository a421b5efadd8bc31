package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.events.EventType;

import java.util.HashMap;
import java.util.Map;

/**
 * Base policy info holding naming, scope, asynchronous flags and at most one destination config
 * per DestinationConfigType.
 */
public abstract class PolicyInfo implements IPolicyInfo {

    private static final String      MONITOR_ALERT          = "MonitorAlert";
    private static final String      SLA_ALERT              = "SlaAlert";
    private static final long        serialVersionUID       = 1L;
    protected PolicyType             _policyType            = null;
    protected String                 _name                  = null;
    protected String                 _reportName            = null;
    protected String                 _serviceName           = null;
    protected String                 _serviceKey            = null;
    protected PolicyScope            _serviceScope          = null;
    Schedule                         _schedule              = null;
    /**
     * Evaluation and reporting both default to asynchronous until a setter changes them.
     */
    protected boolean                _asyncEvaluationFlag      = true;
    protected boolean                _asyncReportingFlag    = true;
    protected String                 _serviceDisplayName    = null;
    protected String				 _serviceVersion 		= null;
    
    /**
     * Keyed by each config's own type, so storing a second config of the same type replaces the
     * first.
     */
    Map<DestinationConfigType, DestinationConfig> _destinationConfigs 
                                             = new HashMap<DestinationConfigType, DestinationConfig>();

    /**
     * Instantiates a new policy info. All the pg rules (conditions, actions) are defined
     * in a Policy object. Each Policy is applied to a service.
     *
     * @param name policy name
     * @param serviceName name of the service
     * @param policyType type of policy
     */
    public PolicyInfo(String name, String serviceName, PolicyType policyType) {
        _name = name;
        _serviceName = serviceName;
        _policyType = policyType;
    }

    @Override
    public PolicyType getPolicyType() {
        return _policyType;
    }

    @Override
    public void setPolicyType(PolicyType policyType) {
        _policyType = policyType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.pg.pgmen.IPolicyInfo#getName()
     */
    @Override
    public String getName() {
        return _name;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.pg.pgmen.IPolicyInfo#setName(java.lang.String)
     */
    @Override
    public void setName(String name) {
        _name = name;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.pg.pgmen.IPolicyInfo#getReportName()
     */
    @Override
    public String getReportName() {
        // Falls back to the policy name while no report name is set. Setting null restores that
        // fallback.
        if (_reportName == null)
            return _name;
        return _reportName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.pg.pgmen.IPolicyInfo#setReportName(java.lang.String)
     */
    @Override
    public void setReportName(String name) {
        _reportName = name;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.pg.pgmen.IPolicyInfo#getServiceKey()
     */
    @Override
    public String getServiceKey() {
        return _serviceKey;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.pg.pgmen.IPolicyInfo#setServiceKey(java.lang.String)
     */
    @Override
    public void setServiceKey(String key) {
        _serviceKey = key;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.pg.pgmen.IPolicyInfo#getServiceName()
     */
    @Override
    public String getServiceName() {
        return _serviceName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.pg.pgmen.IPolicyInfo#setServiceName(java.lang.String)
     */
    @Override
    public void setServiceName(String serviceName) {
        _serviceName = serviceName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.pg.pgmen.IPolicyInfo#getScope()
     */
    @Override
    public PolicyScope getScope() {
        // A null scope reads as Service. PerformancePolicyInfo sets CollectionKey in its
        // constructor instead.
        return _serviceScope == null ? PolicyScope.Service : _serviceScope;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.pg.pgmen.IPolicyInfo#setScope(com.zallador.
     * pg.pgmen.PolicyScope)
     */
    @Override
    public void setScope(PolicyScope inScope) {
        _serviceScope = inScope;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.pg.pgmen.IPolicyInfo#isEvaluationAsynchronous()
     */
    @Override
    public boolean isEvaluationAsynchronous() {
        return _asyncEvaluationFlag;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.pg.pgmen.IPolicyInfo#setEvaluationAsynchronous(
     * boolean)
     */
    @Override
    public void setEvaluationAsynchronous(boolean flag) {
        _asyncEvaluationFlag = flag;
    }

    @Override
    public boolean isReportingAsynchronous() {
        return _asyncReportingFlag;
    }

    @Override
    public void setReportingAsynchronous(boolean flag) {
        _asyncReportingFlag = flag;
    }
    
    /**
     * Returns the live map, not a copy, so changes made through it affect this policy.
     */
    public Map<DestinationConfigType, DestinationConfig> getDestinationConfigs() {
        return _destinationConfigs;
    }
    
    
    /**
     * Returns the config previously stored for the same type, or null if there was none. A null
     * argument throws NullPointerException.
     */
    public DestinationConfig setDestinationConfig(DestinationConfig destinationConfig) {
        return _destinationConfigs.put(destinationConfig.getConfigType(), destinationConfig);
    }
    
    public DestinationConfig getDestinationConfig(DestinationConfigType configType) {
        return _destinationConfigs.get(configType);
    }

    /**
     * Identifies whether or not the associated PolicyType corresponds to one of the types that are 
     * meant to represent aggregate PolicyType (i.e. one whose evaluation involves aggregation of
     * runtime monitoring data from many transactions)
     *
     * @return Returns a boolean value indicating whether or not the associated PolicyType is considered
     *            to be an aggregated one.
     * @see com.zallador.pg.pgmen.PolicyType#isAggregatePolicy()
     */
    @Override
    public boolean isAggregatePolicy() {
        // Throws NullPointerException if the policy type is null.
        return this._policyType.isAggregatePolicy();
    }


    /**
     * Test whether or not the specified EventType is supported for processing by the applicable PolicyType
     * 
     * @param type EventType to be tested
     * @see com.zallador.pg.pgmen.events.IPolicyEvent
     */
    @Override
    public abstract boolean isEventTypeSupported( EventType type );

    /**
     * The compareTo function has been defined in order to check the equality of two policies.
     * PolicyName:PolicyType:ServiceName
     * 
     * @param pObject policy to compare with
     * @return 0 if the policies match, 1 otherwise
     */
    public int compareTo(PolicyInfo pObject) {

        // Returns only 0 or 1, so callers can use this only as a match test and get no ordering
        // from it.
        final int _MISMATCH = 1;
        final int _MATCHED = 0;

        // this part of code specific for Monitor Type of Alerts
        if (checkForMonitorAlert()) {
            // For MonitorAlert and SlaAlert types, only name, type and service name decide the
            // result. Name and service name must be non-null on this policy.
            boolean foundIt = getName().equals(pObject.getName()) && getPolicyType().equals(pObject.getPolicyType())
                    && getServiceName().equals(pObject.getServiceName());
            if (foundIt) {
                return _MATCHED;
            } else {
                return _MISMATCH;
            }
        }

        // This part of the code another generic types of policies.

        if (getPolicyType().equals(pObject.getPolicyType()) == false)
            return _MISMATCH;

        // The shortcut applies only when the other policy has a service key. Otherwise the
        // comparison falls through to the destination configs.
        if (pObject.getServiceKey() != null && getName().equals(pObject.getName())
                && pObject.getServiceKey().equals(getServiceKey()))
            return _MATCHED;

        Map<DestinationConfigType, DestinationConfig> desConfigsToRemove = pObject.getDestinationConfigs();
        Map<DestinationConfigType, DestinationConfig> desConfigsIntThisPolicy = this.getDestinationConfigs();

        // Configs are compared per type: counts must be equal and every type in pObject must also
        // be present here.
        if (desConfigsIntThisPolicy.size() != desConfigsToRemove.size())
            return _MISMATCH;

        for (Object keyToRemove : desConfigsToRemove.keySet()) {

            DestinationConfig desConfigs_InPolicy = desConfigsIntThisPolicy.get(keyToRemove);
            if (desConfigs_InPolicy == null)
                return _MISMATCH;

            DestinationConfig desConfig_toRemove = desConfigsToRemove.get(keyToRemove);
            if (desConfig_toRemove == null)
                return _MISMATCH;

            if (desConfig_toRemove.getConfigType().name()
                    .equalsIgnoreCase(desConfigs_InPolicy.getConfigType().name()) == false)
                return _MISMATCH;

            if (desConfig_toRemove.getIncludeRequest().name()
                    .equalsIgnoreCase(desConfigs_InPolicy.getIncludeRequest().name()) == false
                    || desConfig_toRemove.getIncludeResponse().name()
                            .equalsIgnoreCase(desConfigs_InPolicy.getIncludeResponse().name()) == false) {
                return _MISMATCH;
            }
        }
        return _MATCHED;
    }

    /**
     * Check for monitor alert.
     *
     * @return true, if successful
     */
    private boolean checkForMonitorAlert() {

        // Compares the enum constant name case-insensitively, so a MONITORALERT constant would
        // also take the monitor branch in compareTo.
        return getPolicyType().name().equalsIgnoreCase(MONITOR_ALERT) ||
                getPolicyType().name().equalsIgnoreCase(SLA_ALERT);
    }


    @Override
    public void setServiceDisplayName(String _serviceDisplayName) {
        this._serviceDisplayName = _serviceDisplayName;
    }


    @Override
    public String getServiceDisplayName() {

        // Falls back to the service name while no display name is set.
        if (_serviceDisplayName == null)
            return _serviceName;
        return _serviceDisplayName;
    }


	@Override
	public String getServiceVersion() {
		return _serviceVersion;
	}

	@Override
	public void setServiceVersion(String _serviceVersion) {
		this._serviceVersion = _serviceVersion;
	}

    /** The policy interval unit */
    protected String intervalUnit = "minutes";

    /** The policy actual interval */
    protected String actualInterval = "0";

    /**
     * Flag indicates whether to use a separate counter or use an existing counter for the throttle policy.
     */
    protected Boolean useSeparateCounter = false;

    @Override
    public String getIntervalUnit() {
        return this.intervalUnit;
    }

    @Override
    public void setIntervalUnit(String intervalUnit) {
        this.intervalUnit = intervalUnit;
    }

    @Override
    public String getActualInterval() {
        return this.actualInterval;
    }

    @Override
    public void setActualInterval(String actualInterval) {
        this.actualInterval = actualInterval;
    }

    @Override
    public Boolean getUseSeparateCounter() { return useSeparateCounter; }

    @Override
    public void setUseSeparateCounter(Boolean useSeparateCounter) { this.useSeparateCounter = useSeparateCounter; }
}
