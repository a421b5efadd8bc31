package com.zallador.pg.mediators.routing;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.util.HashMap;
import java.util.Map;

import org.apache.synapse.MessageContext;

/**
 * Base class for routing conditions. 
 *
 */
public abstract class AbstractCondition implements IContextCondition
{
	protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(AbstractCondition.class, ILoggerProvider.LoggingFacility.ROUTING);
	protected static ILogger logger = LOG_RES.logger();
	
	String name;
    Map<String, String> props = new HashMap<>();

    /**
     * Returns the map itself, not a copy, so entries the caller adds or removes change what
     * getPropertyValue later finds.
     */
    @Override
    public Map<String, String> getProps() 
    {
        return props;
    }

    /**
     * Returns null both for a null name and for a name not present in props, so callers cannot
     * tell the two cases apart.
     */
    public String getPropertyValue(String propName) {
        return propName==null?null:(props.containsKey(propName)?props.get(propName):null);
    }


    public String getName() 
    { 
    	return name; 
    }
    
    
    public void setName(String name) 
    { 
    	this.name = name; 
    }   
    
    
    public ILogger getLogger()
    {
    	return logger;
    }
    
    
    /**
     * Collection of constants that may be used by the caller to instruct the
     * condition to behave in a specific way.
     */
    protected enum Compare {/** Condition will return true if values compare correctly,
        the comparison method is determined by the Compare instance value. */
        LT, GT, EQ, NE; 
        
        
        /**
         * @param val1 The first value to compare
         * @param val2 The second value to compare
         * @return result of a comparison, either true or false.  The type of
         * comparison that is performed is determined by the Compare 
         * instance value.
         */
        public boolean compareInt(Integer val1, Integer val2) 
        {
            boolean result = false;

            // Integer.compareTo throws NullPointerException if either value is null, so both
            // values must be non-null. Example: LT with 3 and 5 gives true, GT gives false.
            switch (this) {
            case EQ:
                result = (val1.compareTo(val2) == 0);
                break;
            case NE:
                result = (val1.compareTo(val2) != 0);
                break;
            case LT:
                result = val1.compareTo(val2) < 0;
                break;
            case GT:
                result = val1.compareTo(val2) > 0;
                break;
            default:
                break;
            }
            return result;
        }
        
        
        /**
         * @param val1 The first value to compare
         * @param val2 The second value to compare
         * @return result of a comparison, either true or false.  The type of
         * comparison that is performed is determined by the Compare 
         * instance value.
         */
        public boolean compareString(String val1, String val2) 
        {
            boolean result = false;

            // Only EQ and NE apply to strings; LT and GT always give false here.
            switch (this) 
            {
	            case EQ:
	                result = isEqual(val1, val2);
	                break;
	            case NE:
	                result = !isEqual(val1, val2);
	                break;
	            default:
	                result = false;
            }
            return result;
        }

        
        /**
         * Case-insensitive, so "abc" equals "ABC". Two nulls count as equal, and a single null
         * never equals anything.
         */
        private boolean isEqual(String val1, String val2) 
        {
            if (val1 == null && val2 == null) 
            {
                return true;
            }

            return val1 != null && val1.equalsIgnoreCase(val2);
        }
    }
    
    
    /**
     * Evaluate this condition against the given Message Context and return 
     * true to allow flow-of-control to continue down the mediation
     * sequence, or false to dis-continue the flow of control and return
     * to the parent sequence (or equivalent) if there be one.
     * @param synCtx MessageContext
     * @return true if the condition is met
     */
    public abstract boolean evaluate(MessageContext synCtx);
}
