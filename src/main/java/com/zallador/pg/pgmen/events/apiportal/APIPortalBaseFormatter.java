package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.pgmen.events.BaseEventFormatter;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.util.ConfigUtil;

import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TreeSet;

import org.apache.axis.utils.StringUtils;

/**
 * Base Formatter for all formatters that transform PG events to a form
 * suitable for API Portal. 
 */
public abstract class APIPortalBaseFormatter
    extends BaseEventFormatter
{
    /** Event type name */
    protected String typeName = null;
    
    /**
     * Creates an event formatter under the given destination type.
     * @param inDestType
     * @param inEventType
     */
    protected APIPortalBaseFormatter(DestinationConfigType inDestType, EventType inEventType) {
        // The destination type and event type given here fix which destination and which PG events
        // this formatter is for.
        super(inDestType, inEventType);
    }
    
    public String getTypeName() {
    	return typeName;
    }
    
    public void setTypeName(String typeName) {
    	this.typeName = typeName;
    }
    
    /**
     * Formats a value for a field. Fields without a value
     * are exposed as an empty string.
     * @param value
     */
    protected String formatValueForField(String value) {
    	// Both null and empty values become "", so every field is present in the outgoing event.
    	if (StringUtils.isEmpty(value)) {
    		return "";
    	} else {
    		return value;
    	}
    }
    
    /**
     * Formats a value for consumer name.If consumer is not defined,
     * it is exposed as 'unknown'.
     * @param value
     * @return
     */
    protected String formatValueForConsumerName(String value) {        
    	// Null or empty names become "unknown".
    	if (StringUtils.isEmpty(value)) {
    		return "unknown";
    	} else {
    		return value;
    	}
    }
    
    /*
     * Trims and formats the consumer and returns a re-formatted 
     * consumer details.
     */
    protected String formatConsumer(final String consumer) {
        // A null consumer stays null and "" becomes "unknown". Anything else is trimmed, so a
        // whitespace-only name ends up as "", not "unknown".
        String retConsumer = consumer;
        if (consumer != null) {
            if (consumer.isEmpty()) {
                retConsumer = "unknown";    
            }
            else {
                retConsumer = consumer.trim();
            }            
        }
        
        return retConsumer;
    }
    
	/*
	 * Parse the client details' set and get the name property, sorted in ascending order
	 * format -> consumerName1,consumerName2...,name found in client details
	 */
    protected String formatClientDetailsForConsumer(final Set<ClientDetails> items) {
    	// Returns the distinct, non-empty names in ascending order, joined by commas. For example,
    	// names {"b", "a", "a", ""} give "a,b". A null set gives "".
    	StringBuilder formatted = new StringBuilder();
    	ClientDetails details = null;
        int sz = 0;
        String name = null;
        int idx = 0;
        Set<String> orderedItems = null;
        if (items != null) {
        	sz = items.size();            
            // The TreeSet drops duplicates and keeps the sort order used in the joined string.
            orderedItems = new TreeSet<String>();
            for (java.util.Iterator<ClientDetails> it = items.iterator(); it.hasNext(); ) {
                details = it.next();
                if (!StringUtils.isEmpty(details.getName())) {
                    orderedItems.add(details.getName());
                }
            }
           
            idx = orderedItems.size();
            for (java.util.Iterator<String> itName = orderedItems.iterator(); itName.hasNext(); ) {
                name = itName.next();
                // idx counts the names still to come, so a comma is written only between names and
                // never after the last one.
                --idx;
                formatted.append(name);            
                if(sz > 1 && idx > 0) 
                    formatted.append(",");                
            }        
        }
        
    	return formatted.toString();
    }
    
	/**
	 * Parse the client details' set and get the provider property, sorted in ascending order
	 * format -> provider1,provider2...,provider found in client details
	 */
    protected String formatClientDetailsForProvider(final Set<ClientDetails> items) {
    	// Same rules as formatClientDetailsForConsumer, applied to the provider property.
    	// Providers {"y", "x"} give "x,y".
    	StringBuilder formatted = new StringBuilder();
    	ClientDetails details = null;
        int sz = 0;
        String name = null;
        int idx = 0;
        if (items != null) {
        	sz = items.size();
            TreeSet<String> orderedItems = new TreeSet<String>();
            for (java.util.Iterator<ClientDetails> it = items.iterator(); it.hasNext(); ) {
                details = it.next();
                if (!StringUtils.isEmpty(details.getProvider())) {
                    orderedItems.add(details.getProvider());
                }
            }
           
            idx = orderedItems.size();
            for (java.util.Iterator<String> itName = orderedItems.iterator(); itName.hasNext(); ) {
                name = itName.next();
                --idx;
                formatted.append(name);            
                if(sz > 1 && idx > 0) 
                    formatted.append(",");                
            }        
        }
        
    	return formatted.toString();
    }
    
	/**
	 * Returns collection key
	 */
    protected String getCollectionKey(final Set<ClientDetails> items) {        
        // Returns the first non-null collection key in the set's iteration order. Returns null
        // when the set is null, empty, or has no key.
        String collectionKey = null;
        ClientDetails details = null;
        if (items != null) {
        	for (java.util.Iterator<ClientDetails> it = items.iterator(); it.hasNext(); ) {
                details = it.next();
                collectionKey = details.getCollectionKey();
                if (collectionKey != null) break;
            }
        }
        
        return collectionKey;
    }
    
	/**
	 * Returns first valid tenant Id found in the client details set.
	 */
    protected int getClientDetailsForTenantID(final Set<ClientDetails> items)
    {        
        // Only a positive tenant ID counts as found; zero and negative values are skipped.
        int tenantID = 0;
        ClientDetails details = null;
        if (items != null) {           
			for (java.util.Iterator<ClientDetails> it = items.iterator(); it.hasNext(); ) {
				details = it.next();
				tenantID = details.getTenantID();
				if (tenantID > 0)
					break;
			}
		}
        // Falls back to the gateway's own tenant when the set is null or empty, or when no entry
        // has a positive ID.
        return tenantID > 0 ? tenantID : PolicyGateway.getInstance().getTenantId();
    }
	
	/**
	 * Returns tenant Id
	 */
    static int getTenantID (ClientDetails clientDetails)
    {        
        int tenantID = 0;
        if (clientDetails != null) {
            tenantID = clientDetails.getTenantID();                        
        }
        // A missing ClientDetails, or one with a non-positive ID, falls back to the gateway's
        // tenant.
        if (tenantID <=0) {
            tenantID = PolicyGateway.getInstance().getTenantId();
        }
        return tenantID;
    }
    
    public String getTimeStampAsString(long ts) {
        
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // month name follows the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
        sdf.applyPattern("dd MMM yyyy HH:mm:ss z"); 
        
        // ts is epoch milliseconds, shown in GMT. For example, 0 formats as 01 Jan 1970 00:00:00
        // plus the zone name.
        return sdf.format(ts);
    }	
    
    //get consumer ID
    public String getConsumerId(String consumerName){
		  ConsumerManager cMgr = (ConsumerManager)ConfigUtil.getInstance().getBean("consumerManager"); 
		  // Returns "" rather than null when no consumer is registered under this name.
		  Consumer con =  cMgr.getConsumer(consumerName); 
		  if(con != null)
			  return con.getKey();
		  else
			  return "";
    }


}
