package com.zallador.pg.pgmen.events.es;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.pgmen.events.BaseEventFormatter;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.util.ConfigUtil;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TreeSet;

import org.apache.axis.utils.StringUtils;

/**
 * Base ElasticSearch event formatter.  All specific formatter types should
 * subclass this.
 * 
 */
public abstract class ESBaseFormatter extends BaseEventFormatter {

    /**
     * Used by the subclasses both as the "eventType" field and as the type segment of the ES URL.
     * It stays null until setTypeName is called, and an event takes its value when the event is
     * built.
     */
    protected String typeName = null;

    
    /**
     * Constructor
     * @param inDestType
     * @param inEventType
     */
    protected ESBaseFormatter(DestinationConfigType inDestType,
            EventType inEventType) {
        super(inDestType, inEventType);
    }

    /**
     * Gets the type name
     * @return
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * Sets the type name
     * @param typeName
     */
    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
    
    

    /**
     * The format used in the field is just the value.  However, if it is null or empty 
     * then the value changed to an empty string.
     * @param value - the value to be formatted for a field
     * @return - the value formatted for a field.
     */
    protected String formatValueForField(String value) {
        // Both null and "" become "", so a field is never null in the posted JSON.
        String retClientDetails = value;
        if (StringUtils.isEmpty(value)) retClientDetails = "";

        return retClientDetails;
    }

    /**
     * The format used in the field is just the value.  However, if it is null or empty 
     * then the value changed to 'unknown'.
     * @param value - the value to be formatted for a field
     * @return - the value formatted for a field.
     */
    protected String formatValueForConsumerName(String value) {
        String retClientDetails = value;
        // Same as formatValueForField, but null and "" become "unknown" instead of "".
        if (StringUtils.isEmpty(value)) retClientDetails = "unknown";
        
        return retClientDetails;
    }

    /**
     * Format a consumer name.  If there is no name available, then return 
     * 'unknown'.  Consumer names should already be unique.
     * @param consumer - the name of the consumer.  
     * @return
     */
    protected String formatConsumer(String consumer) {
        String retConsumer = consumer;
        if (consumer != null) {
            if (consumer.isEmpty()) {
                retConsumer = "unknown";
            } else {
                retConsumer = consumer.trim();
            }
        }
        return retConsumer;
    }
    
    /**
     * Formats the client details for a consumer.  Only the 'consumer' details are included 
     * here.  
     * @param items - the set of client detail items.
     * @return The formatted client details string.  The empty string is returned if there 
     * are no client details, i.e. never null.
     */
    protected String formatClientDetailsForConsumer(Set<ClientDetails> items) {
        StringBuilder formatted = new StringBuilder();
        
        ClientDetails details = null;
        
        // The client details are ordered.  This greatly simplifies the end results when
        // the data is reported on, i.e. it can be filtered easier.
        Set<String> orderedItems = null;
        
        if (null != items) {
            int sz = items.size();
            
            String name = null;
            
            // Generate a sorted set.  Note that we don't need the duplicate entries.
            orderedItems = new TreeSet<String>();
            for (Iterator<ClientDetails> it = items.iterator(); it.hasNext();) {
                details = it.next();
                if (!StringUtils.isEmpty(details.getName())) {
                    orderedItems.add(details.getName());
                }
            }
            
            // Generate one output string in the result
            int idx = orderedItems.size();
            for (Iterator<String> itName = orderedItems.iterator(); itName.hasNext();) {
                name = itName.next();
                idx--;
                formatted.append(name);
                // idx counts down the names still to write, so a comma goes only between names and
                // never after the last one.
                if (sz > 1 && idx > 0) {
                    formatted.append(","); // Seperator
                }
            }
        }
        
        return formatted.toString();
    }
    
    
    /**
     * Formats the client details for a provider.  Only the 'provider' details are included 
     * here.  
     * @param items - the set of client detail items.
     * @return The formatted client details string.  The empty string is returned if there 
     * are no client details, i.e. never null.
     */
    protected String formatClientDetailsForProvider(Set<ClientDetails> items) {
        StringBuilder formatted = new StringBuilder();
        
        ClientDetails details = null;

        if (null != items) {
            int sz = items.size();
            
            String name = null;
            
            // Generate a sorted set.  Note that we don't need the duplicate entries.
            TreeSet<String> orderedItems = new TreeSet<String>();
            for (Iterator<ClientDetails> it = items.iterator(); it.hasNext();) {
                details = it.next();
                if (!StringUtils.isEmpty(details.getProvider())) {
                    orderedItems.add(details.getProvider());
                }
            }
            
            // Generate one output string in the result
            int idx = orderedItems.size();
            for (Iterator<String> itName = orderedItems.iterator(); itName.hasNext();) {
                name = itName.next();
                idx--;
                formatted.append(name);
                if (sz > 1 && idx > 0) {
                    formatted.append(","); // Seperator
                }
            }
        }
        
        return formatted.toString();
    }
    
    /**
     * Obtains the collectionKey from a list of client details.  It is assumed all collection
     * keys are the same, but the method is tolerant of null and does not assume there is 
     * any at all.
     * @param items
     * @return
     */
    protected String getCollectionKey(Set<ClientDetails> items) {
        String collectionKey = null;
        ClientDetails details = null;
        
        if (null != items) {
            // Iterate to find it or not
            for (Iterator<ClientDetails> it = items.iterator(); it.hasNext();) {
                details = it.next();
                collectionKey = details.getCollectionKey();
                if (null != collectionKey) break;
            }
        }
        return collectionKey;
    }

    /**
     * Obtains the tenantID from a list of client details.  It is assumed all tenant
     * IDs are the same, but the method is tolerant of null and does not assume there is 
     * any at all.  If none is found, the tenant ID of the PG is returned.
     * @param items
     * @return
     */
    protected int getClientDetailsForTenantID(Set<ClientDetails> items) {
        int tenantID = 0;
        ClientDetails details = null;
        
        if (null != items) {
            // Iterate to find it or not
            for (Iterator<ClientDetails> it = items.iterator(); it.hasNext();) {
                details = it.next();
                tenantID = details.getTenantID();
                if (tenantID > 0) break;
            }
        }
        return tenantID > 0 ? tenantID : PolicyGateway.getInstance().getTenantId();
    }

    /**
     * A convenience function.  The tenant ID is returned in the client details or default
     * to that of the parent PG, if the client details do not have the tenant ID.  It is a 
     * static method, so we can reduce the use of global variables and it gives more control
     * over the environment.
     * @param clientDetails - the client details to be used.  This may be null, though
     * that is bad practice. 
     * @return tenant id
     */
    static int getTenantID(ClientDetails clientDetails) {
        int tenantID = 0;
        if (null != clientDetails) {
            tenantID = clientDetails.getTenantID();
        }
        
        // A null detail or a non-positive ID falls back to the gateway's tenant ID.
        return tenantID > 0 ? tenantID : PolicyGateway.getInstance().getTenantId();
    }
    
    
    /**
     * Formats a long as time data.  
     * @param ts - the timestamp to be formatted
     * @return A formatted timestamp
     */
    public String getTimeStampAsString(long ts) {
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
        sdf.applyPattern("dd MMM yyyy HH:mm:ss z");
        return sdf.format(ts);
    }
    
    
    /**
     * Gets the Consumer ID.  The 'key' field of the consumer should already be unique.
     * @param consumerName - the name of the consumer.
     * @return - As there may not be an entry, then the default is the empty string.
     * The empty string should be an invalid value, but it gets attention, as the consumer
     * might not yet exist.
     */
    public String getConsumerId(String consumerName) {
        ConsumerManager cMgr = (ConsumerManager) ConfigUtil.getInstance().getBean("consumerManager");
        Consumer con = cMgr.getConsumer(consumerName);
        
        // There may not be an entry in the consumers DB.
        if (null != con)
            return con.getKey();
        else
            return "";
    }
    
    
}
