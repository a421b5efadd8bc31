/*
 * Builds a monitor-event row for the JDBC destination, adding one JdbcEvent field per column in a
 * fixed order. format accepts only MonitorEvent instances and passes them to makeEvent; for
 * anything else it logs an error and returns null. makeEvent copies event values through
 * formatValueForColumn and fills the target name from the PolicyGateway singleton. It derives the
 * two consumer columns from the event's consumer name list: formatConsumerNames joins the cleaned
 * names, while formatConsumerIds resolves each name to a consumer key through the consumerManager
 * bean. Both helpers return the literal "unknown" when they end up with nothing.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.MonitorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.util.ConfigUtil;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.apache.axis.utils.StringUtils;

/**
 * Helper class to format monitor event data into a JdbcEvent row.
 *
 */
public class JdbcMonitorFormatter extends JdbcBaseFormatter {

    /**
     * Bean name to use to retrieve this component from the bean factory.
     */
    public static final String BEAN_NAME = "JdbcMonitorFormatter";

    /**
     * Starts false and changes only through setIncludeCollectionKey.
     */
    private boolean includeCollectionKey = false;

    /**
     * Protected constructor for the JDBC destination and monitor events.
     */

    protected JdbcMonitorFormatter() {
        super(DestinationConfigType.JDBC,
              EventType.Monitor);
    }

    @Override
    public Serializable format(DCEvent inEvent, DestinationConfig inCfg)
    throws PgMenException {
    	
    	JdbcEvent jdbcEvent= null;
    	MonitorEvent monEvent = null; 

        // Any other event type is logged with the expected class name and the event, and the
        // caller gets null instead of an exception.
        if (inEvent instanceof MonitorEvent) {
        	monEvent = (MonitorEvent)inEvent; 
        	jdbcEvent = makeEvent(monEvent);
        } else {
            LOG_RES.logger().error("0205.0613", new Object[]{MonitorEvent.class.getName(), inEvent});
        }
        return jdbcEvent;
    }
    
    private JdbcEvent makeEvent(MonitorEvent monEvent) {
    	JdbcEvent jdbcEvent = new JdbcEvent(EventType.Monitor, tableName);
    	
    	jdbcEvent.addField(new JdbcEvent.Field("SESSION_ID", 
                formatValueForColumn(monEvent.getSessionId(), 128), Types.VARCHAR));
    	jdbcEvent.addField(new JdbcEvent.Field("SERVICE_NAME", 
                formatValueForColumn(monEvent.getServiceDisplayName(), 256), Types.VARCHAR));
    	jdbcEvent.addField(new JdbcEvent.Field("SERVICE_VERSION", 
                formatValueForColumn(monEvent.getServiceVersion(), 256), Types.VARCHAR));
    	jdbcEvent.addField(new JdbcEvent.Field("OPERATION_NAME", 
                formatValueForColumn(monEvent.getOperationName(), 256), Types.VARCHAR));
    	jdbcEvent.addField(new JdbcEvent.Field("NATIVE_ENDPOINT", 
                formatValueForColumn(monEvent.getTargetEPR(), 4000), Types.VARCHAR));
        // BINDING_NAME is always filled from an empty string, never from the event.
        jdbcEvent.addField(new JdbcEvent.Field("BINDING_NAME", 
                formatValueForColumn("", 256), Types.VARCHAR)); // BINDING_NAME
        jdbcEvent.addField(new JdbcEvent.Field("TARGET_NAME", 
                formatValueForColumn(PolicyGateway.getInstance().getTargetName(), 64), Types.VARCHAR)); // TARGET_NAME
        // Both consumer columns are built from the same getConsumerNames list. The ID column skips
        // names that have no registered key, so the two comma lists need not line up position by
        // position.
        jdbcEvent.addField(new JdbcEvent.Field("CONSUMER_NAME", 
                formatValueForColumn(formatConsumerNames(monEvent.getConsumerNames()), 128), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("CONSUMER_IP", 
                formatValueForColumn(monEvent.getConsumerIP(), 64), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("CONSUMER_ID", 
                formatValueForColumn(formatConsumerIds(monEvent.getConsumerNames()), 256), Types.VARCHAR));
        // Falls back to the current time when the event carries no timestamp.
        long ts = (monEvent.getTimestamp() == null) ? 
                System.currentTimeMillis() : monEvent.getTimestamp().getTimeInMillis();
        jdbcEvent.addField(new JdbcEvent.Field("EVENT_CREATE_TS",
                new Timestamp(ts), Types.TIMESTAMP));
        jdbcEvent.addField(new JdbcEvent.Field("EVENT_SOURCE",
                formatValueForColumn(monEvent.getEventSource(), 80), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("ALERT_SOURCE",
                formatValueForColumn(monEvent.getAlertSource(), 256), Types.VARCHAR));
        // A null alert type becomes an empty string here, so toString is never called on null.
        String alertStr = (monEvent.getAlertType() == null) ? 
                "" : monEvent.getAlertType().toString();
        jdbcEvent.addField(new JdbcEvent.Field("ALERT_TYPE",
                formatValueForColumn(alertStr, 128), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("ALERT_DESC",
                formatValueForColumn(monEvent.getDescription(), 256), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("MONITOR_ATTR",
                formatValueForColumn(monEvent.getMonitoredAttribute(), 256), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("EVENT_USERNAME", 
        		formatValueForColumn(monEvent.getEventUsername(), 80), Types.VARCHAR));

        return jdbcEvent;
    }
    
    /**
     * Joins the cleaned consumer names with commas, skipping any that clean to empty. idx counts
     * only appended names, so a comma precedes just the second and later ones. For example,
     * ["unknown", " billing ", "orders"] yields "billing,orders", and an empty or null list yields
     * "unknown".
     */
    private String formatConsumerNames(List<String> consumerNames) {
        StringBuilder builder = new StringBuilder();
        
        if( (consumerNames != null) && (consumerNames.size() > 0) ) {
            int idx = 0; 
            for(String consumerName : consumerNames) {
                String formatted = this.formatConsumerName(consumerName);
                if(!StringUtils.isEmpty(formatted)) {
                    if(idx>0) builder.append(",");
                    builder.append(formatted);
                    idx++;
                }
            }
        }
        
        String result = builder.toString().trim();
        return (StringUtils.isEmpty(result))? "unknown" : result; 
    }
    
    /**
     * Maps the exact string "unknown" to an empty string so that formatConsumerNames drops it,
     * trims every other name, and returns null unchanged. Only an exact match is cleared: "
     * unknown" with a leading space trims to "unknown" and is kept.
     */
    @Override 
    protected String formatConsumerName(String consumerName) {
    	String retConsumer = consumerName;

        if (consumerName != null) {
        	if ("unknown".equals(consumerName)) // Don't want to pass back 'unknown' if nothing came in 
        		retConsumer = "";
        	else
        		retConsumer = consumerName.trim();
        }
        	
     	return retConsumer;
    }

    /**
     * Looks up each raw, untrimmed name in the consumerManager bean and joins, in list order, the
     * non-empty keys of the consumers it finds. With names ["orders", "billing"] where only
     * billing is registered, with key "k2", the result is "k2". A missing manager, an empty list
     * or no keys gives "unknown".
     */
    private String formatConsumerIds(List<String> consumerNames) { 
        StringBuilder builder = new StringBuilder();
        
        ConsumerManager manager = (ConsumerManager) ConfigUtil.getInstance().getBean("consumerManager");
        if( manager != null ) {
            int idx = 0;
            if( (consumerNames != null) && (consumerNames.size() > 0) ) {
                for(String consumerName : consumerNames) {
                    Consumer consumer = manager.getConsumer(consumerName);
                    if( (consumer != null) && (!StringUtils.isEmpty(consumer.getKey())) ) {
                        if(idx>0) builder.append(",");
                        builder.append(consumer.getKey());
                        idx++;
                    }
                }
            }            
        }
        
        String result = builder.toString().trim();
        return (StringUtils.isEmpty(result))? "unknown" : result;
    }
    
	public boolean isIncludeCollectionKey() {
		return includeCollectionKey;
	}

	public void setIncludeCollectionKey(boolean includeCollectionKey) {
		this.includeCollectionKey = includeCollectionKey;
	}
}
