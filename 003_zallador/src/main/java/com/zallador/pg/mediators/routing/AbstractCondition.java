/*
 * Base for routing conditions. It holds a name and a map of string properties that subclasses read
 * when evaluate is called, plus a Compare enum for comparing integers and strings.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.synapse.MessageContext;

public abstract class AbstractCondition implements IContextCondition
{
	String name;
	/**
	 * getProps returns this map itself, so callers fill it directly.
	 */
	Map<String, String> props = new HashMap<String,String>();

	@Override
	public Map<String, String> getProps()
	{
		return props;

	}
	
	public String getPropertyValue(String propName)
	{
		// Returns null both for a null name and for a key that is absent.
		return propName!=null && props.containsKey(propName)?props.get(propName):null;
	}

	@Override
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	
	// Initialize our logger
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(AbstractCondition.class,ILoggerProvider.LoggingFacility.ROUTING);
	protected static final PGLogger logger = LOG_RES.logger();
	public PGLogger getLogger() { return logger; }
	
	@Override
	public abstract boolean evaluate(MessageContext synCtx);
	
	protected enum Compare {
		LT, GT, EQ, NE;

		/**
		 * Uses compareTo, so GT with 5 and 3 gives true and LT with the same values gives false.
		 */
		public boolean compareInt(Integer val1, Integer val2){
			boolean result = false;
			switch (this) {
			case EQ:
				result = val1.compareTo(val2) == 0;
				break;
			case NE:
				result = val1.compareTo(val2) != 0;
				break;
			case LT:
				result = val1.compareTo(val2) < 0;
				break;
			case GT:
				result = val1.compareTo(val2) > 0;
				break;
			}
			return result;
		}
		
		public boolean compareString(String val1, String val2)
		{
			// Only EQ and NE are supported for strings; LT and GT always give false.
			boolean result = false;
			
			switch (this){
			
				case EQ:
					result = isEqual(val1, val2);
					break;
				case NE:
					result = !isEqual(val1, val2);
					break;
				default:
					result = false;
					break;
				
			}
			
			return result;
		}
		
		//both values can be null
		private boolean isEqual(String val1, String val2)
		{
			// Matching ignores case, so "Gold" and "gold" are equal. Two nulls are equal, but a
			// null against a non-null value is not equal, whichever side the null is on.
			boolean areEqual = false;
			
			if (val1==null && val2==null)
				areEqual = true;
			else if (val1 != null)
			{
				if (val1.equalsIgnoreCase(val2))
					areEqual = true;
			}
			
			return areEqual;
		}
	};
}
