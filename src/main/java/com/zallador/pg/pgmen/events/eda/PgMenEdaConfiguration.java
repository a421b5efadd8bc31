package com.zallador.pg.pgmen.events.eda;

import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;

import java.util.Properties;

/**
 * POJO bean class which stores the configuration options for the MEN EDA integration scenario.
 */
public class PgMenEdaConfiguration {
    /** POJO bean store options */
    private static PgMenEdaConfiguration _instance = null;
    
    /** Life Cycle Event Published property */
    private boolean _lifeCycleEventPublished = false;
    /** Mediator Error Event Published property */
    private boolean _errorEventPublished = false;
    /** Mediator Policy Violation Event Published property */
    private boolean _policyViolationEventPublished = false;
    /** Mediator Perdformance Data Collection property */
    private boolean _pdCollectionEnabled = false;
    /** Mediator endpoint cache size property */
    private String _cacheSize = "2000";
    /** Mediator Report Interval for pubishing events property */
    protected int _reportInterval = 10;
    
    /** configuration property to emit to default EDA endpoint */
    private boolean _emitToEDADefEP = false;
    /** configuration property to emit to default JDBC endpoint */
    private boolean _emitToSqlEP = false;
    
    /** configuration flag around if camel aggregation will fail if exceptions are encountered */
    private boolean stopOnException = true;
    
    /**
     * Extra layer of indirection for usage while running in Spring/Blueprint context
     * inst.init can be invoked for Spring specific initialisation.
     * @return PgMenEdaConfiguration instance
     */
    public static synchronized PgMenEdaConfiguration inst() {
        // Lazy singleton; the synchronized static method ensures concurrent first calls share one
        // instance.
        if (_instance == null) {
            _instance = new PgMenEdaConfiguration();
        }
        return _instance;
    }
    
    /**
     * Initialisation hook for the injection framework (Spring or Blueprint); does nothing.
     */
    public void init() {}
    
    /**
     * destroys instance of configuration
     */
    public void destroy() {
        // Clears only the static reference. The next inst() builds a fresh instance with default
        // values, while callers still holding the old object keep its settings.
        _instance = null;
    }

    // lifecycle related configuration preferences
    /**
     * log configuration preferences
     * @return lifecycle event published
     */
    public boolean isLifeCycleEventPublished() {
        return _lifeCycleEventPublished;
    }
    /**
     * lifecycle event published
     * @param _lifeCycleEventPublished: boolean indicating if live cycle event published
     */
    public void setLifeCycleEventPublished(
            boolean _lifeCycleEventPublished) {
        this._lifeCycleEventPublished = _lifeCycleEventPublished;
    }


    // Error event publish related configuration preferences
    /**
     * @return error event published
     */
    public boolean isErrorEventPublished() {
        return _errorEventPublished;
    }
    /**
     * @param _errorEventPublished: boolean indicating if error event published
     */
    public void setErrorEventPublished(boolean _errorEventPublished) {
        this._errorEventPublished = _errorEventPublished;
    }


    // policy violation related configuration preferences
    /**
     * @return policy violation event published
     */
    public boolean isPolicyViolationEventPublished() {
        return _policyViolationEventPublished;
    }
    /**
     * @param _policyViolationEventPublished: boolean indicating if policy violation event published
     */
    public void setPolicyViolationEventPublished(
            boolean _policyViolationEventPublished) {
        this._policyViolationEventPublished = _policyViolationEventPublished;
    }


    // pd collection related configuration preferences
    /**
     * Raw Performance Data Collection enabled
     * @param _pdCollectionEnabled: boolean indicating if performance data collection enabled
     */
    public void setPdCollectionEnabled(boolean _pdCollectionEnabled) {
        this._pdCollectionEnabled = _pdCollectionEnabled;
    }
    /**
     * Raw Performance Data Collection enabled
     * @return performance data collection enabled
     */
    public boolean isPdCollectionEnabled() {
        return _pdCollectionEnabled;
    }

    // interval in which the pd gets collected and dispatched
    /**
     * Report Interval
     * @return report Interval
     */
    public int getReportInterval() {
        // Defaults to 10 when no setter has run.
        return _reportInterval;
    }
    /**
     * Report Interval
     * @param interval: report interval
     */
    public void setReportInterval(int interval) {
        // There is no range check, so zero or negative intervals are stored as given.
        _reportInterval = interval;
    }


    /**
     * _emitToNervDefEP
     * @return _emitToEDADefEP
     */
    public boolean is_emitToEDADefEP() {
        // EDAEventPublisher reads this flag to decide whether an event goes to the default EDA
        // endpoint.
        return _emitToEDADefEP;
    }


    /** 
     * setter for _emitToNervDefEP 
     * @param emitToNervDefEP: whether to emitToNervDefEP
     */
    public void set_emitToEDADefEP(boolean emitToNervDefEP) {
        _emitToEDADefEP = emitToNervDefEP;
    }
    
    // cache sized related entries from properties file
    /** 
     * Cache size Property
     * @return cache size
     */
    public String getCacheSize() {
        // Properties are re-read on every call. A non-empty value overrides the field and is kept,
        // so later calls return the last non-empty value even after the property disappears. The
        // default is "2000".
        Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
        if (cfgProps != null) {
            String value = cfgProps.getProperty("pg.nerv.PgMenConfiguration.cache.size");
            if (value != null && ! value.isEmpty()) {
                _cacheSize = value;
            }
        }
        return _cacheSize;
    }
    
    /** 
     * Endpoint Cache Arguments
     * @return endpoint arguments cache size
     */
    public String getEndpointArguments() {
        // The size comes from getCacheSize, so with defaults the result begins with size=2000,
        // followed by the blockWhenFull=true option.
        StringBuffer arguments = new StringBuffer(64);
        
        arguments.append("size="); 
        arguments.append(getCacheSize());
        arguments.append("&blockWhenFull=true");
        
        return arguments.toString();
    }

    /**
     * @param _emitToSqlEP: whether to emit to sql
     */
    public void set_emitToSqlEP(boolean _emitToSqlEP) {
        this._emitToSqlEP = _emitToSqlEP;
    }

    /**
     * @return _emitToSqlEP: whether to emit to sql
     */
    public boolean is_emitToSqlEP() {
        // EDAEventPublisher reads this flag to decide whether an event also goes to the JDBC
        // endpoint.
        return _emitToSqlEP;
    }

    /**
     * Invoked by injection framework to set boolean whether to stop camel exception in MulticastBuilder processing.
     * @param stopOnException Boolean to specify wether to stop exception or not
     * @see org.apache.camel.builder.AggregateBuilder
     * @see org.apache.camel.model.MulticastDefinition#isStopOnException()  
     */
    public void setStopOnException(boolean stopOnException) {
        this.stopOnException = stopOnException;
    }

    /** 
     * @return multicast.stopOnException: if boolean true, the processing of the Multicast will stop if an exception occurred.
     * @see org.apache.camel.builder.AggregateBuilder
     * @see org.apache.camel.model.MulticastDefinition#isStopOnException()
     */
    public boolean isStopOnException() {
        // Defaults to true, so multicast processing stops on an exception unless it is configured
        // otherwise.
        return stopOnException;
    }

}
