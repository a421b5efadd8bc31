/*
 * Takes a one-time snapshot of an accumulator's readings into a map keyed by reading type, for
 * policy rules to query. Counts are always stored; availability only once the accumulator's time
 * interval has stopped running, and each response time only when it is non-negative.
 * getNumericValue returns null for any reading left out, and getValue returns the text "null" for
 * it.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.policy.config.ReadingType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the readings taken from an accumulator that are used to evaluate
 * policy rules.
 */
public class PolicyRuleContext
{

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources( PolicyRuleContext.class,
                                                                             PGLoggingResources.LoggingFacility.MEN_PROCESSORS );
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    protected Accumulator _acc = null;
    
    /**
     * Filled only by the constructor.
     */
    Map<ReadingType, Serializable> _valueMap = null;
    
    public PolicyRuleContext ( Accumulator acc )
    {
        _valueMap = new HashMap<ReadingType, Serializable>();
        _acc = acc;
        
        // acc must be non-null, since it is dereferenced at once.
        if ( !_acc.getTimeInterval().isRunning() )
        {  _valueMap.put(ReadingType.AVAILABILITY, _acc.getAvailability() );
        }
        
        // A negative value is treated as no reading and leaves its key out of the map.
        if ( _acc.getAverageSuccess() >= 0 )
        {  _valueMap.put(ReadingType.AVGRESPONSETIME, _acc.getAverageSuccess() );
        }
        
        if ( _acc.getSlowestGoodInvoke() >= 0 )
        {  _valueMap.put(ReadingType.MAXRESPONSETIME, _acc.getSlowestGoodInvoke() );
        }
        
        if ( _acc.getFastestGoodInvoke() >= 0 )
        {  _valueMap.put(ReadingType.MINRESPONSETIME, _acc.getFastestGoodInvoke() );
        }
        
        _valueMap.put(ReadingType.FAULTCOUNT, _acc.getFailureCount() );
        _valueMap.put(ReadingType.SUCCESSCOUNT, _acc.getSuccessCount() );
        // Request count is successes plus failures, e.g. 8 successes and 2 failures give 10.
        _valueMap.put(ReadingType.REQUESTCOUNT, _acc.getSuccessCount() + _acc.getFailureCount() );
    }
    
    public Number getNumericValue( ReadingType reading )
    {
        return (Number) _valueMap.get( reading );
    }
    
    public boolean getBooleanValue( ReadingType reading )
    {
        throw new UnsupportedOperationException( "not implemented yet..." );
    }
    
    public String getValue( ReadingType reading )
    {
        Serializable sObj =  _valueMap.get( reading );
        return sObj == null ? "null" : sObj.toString();
    }
}
