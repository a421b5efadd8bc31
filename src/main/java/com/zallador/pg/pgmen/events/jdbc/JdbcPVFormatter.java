/*
 * Builds a policy-violation row for the JDBC destination, adding one JdbcEvent field per column in
 * a fixed order. format passes PolicyViolationEvent instances to makeEvent, and for any other
 * event it logs an error and returns null. Unlike the monitor row, this one holds a single
 * consumer, cleaned by the inherited formatConsumerName and formatConsumerId, and it has no
 * MONITOR_ATTR column.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PolicyViolationEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Helper class to format policy violation event data into a JdbcEvent row.
 *
 */
public class JdbcPVFormatter extends JdbcBaseFormatter {

    /**
     * Bean name to use to retrieve this component from the bean factory.
     */
    public static final String BEAN_NAME = "JdbcPVFormatter";

    /**
     * Protected constructor for the JDBC destination and policy violation events.
     */

    protected JdbcPVFormatter() {
        super(DestinationConfigType.JDBC,
              EventType.PolicyViolation);
    }

    @Override
    public Serializable format(DCEvent inEvent, DestinationConfig inCfg)
    throws PgMenException {
    	
    	JdbcEvent jdbcEvent= null;
    	PolicyViolationEvent pvEvent = null; 

        // A mismatched event is logged with the expected class name and the event rather than
        // raised as PgMenException, so callers must handle a null row.
        if (inEvent instanceof PolicyViolationEvent) {
        	pvEvent = (PolicyViolationEvent)inEvent; 
        	jdbcEvent = makeEvent(pvEvent);
        } else {
            LOG_RES.logger().error("0205.0613", new Object[]{PolicyViolationEvent.class.getName(), inEvent});
        }
        return jdbcEvent;
    }
    
    private JdbcEvent makeEvent(PolicyViolationEvent pvEvent) {
    	JdbcEvent jdbcEvent = new JdbcEvent(EventType.PolicyViolation, tableName);
    	
    	jdbcEvent.addField(new JdbcEvent.Field("SESSION_ID", 
                formatValueForColumn(pvEvent.getSessionId(), 128), Types.VARCHAR));
    	jdbcEvent.addField(new JdbcEvent.Field("SERVICE_NAME", 
                formatValueForColumn(pvEvent.getServiceName(), 256), Types.VARCHAR));
    	jdbcEvent.addField(new JdbcEvent.Field("SERVICE_VERSION", 
                formatValueForColumn(pvEvent.getServiceVersion(), 256), Types.VARCHAR));
    	jdbcEvent.addField(new JdbcEvent.Field("OPERATION_NAME", 
                formatValueForColumn(pvEvent.getOperationName(), 256), Types.VARCHAR));
    	jdbcEvent.addField(new JdbcEvent.Field("NATIVE_ENDPOINT", 
                formatValueForColumn(pvEvent.getTargetEPR(), 4000), Types.VARCHAR));
        // BINDING_NAME is filled from an empty string for every violation, and TARGET_NAME comes
        // from the PolicyGateway singleton rather than the event.
        jdbcEvent.addField(new JdbcEvent.Field("BINDING_NAME", 
                formatValueForColumn("", 256), Types.VARCHAR)); // BINDING_NAME
        jdbcEvent.addField(new JdbcEvent.Field("TARGET_NAME", 
                formatValueForColumn(PolicyGateway.getInstance().getTargetName(), 64), Types.VARCHAR)); // TARGET_NAME
        // The consumer name and ID go through base class helpers, which this class does not
        // override, unlike the monitor formatter's formatConsumerName.
        jdbcEvent.addField(new JdbcEvent.Field("CONSUMER_NAME", 
                formatValueForColumn(formatConsumerName(pvEvent.getConsumerName()), 128), Types.VARCHAR));
        // CONSUMER_IP gets 32 as its column argument here, while the monitor formatter passes 64
        // for the same column.
        jdbcEvent.addField(new JdbcEvent.Field("CONSUMER_IP", 
                formatValueForColumn(pvEvent.getConsumerIP(), 32), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("CONSUMER_ID", 
                formatValueForColumn(formatConsumerId(pvEvent.getConsumerId()), 256), Types.VARCHAR));
        // With no event timestamp, the row is stamped with the current clock time.
        long ts = (pvEvent.getTimestamp() == null) ? 
                System.currentTimeMillis() : pvEvent.getTimestamp().getTimeInMillis();
        jdbcEvent.addField(new JdbcEvent.Field("EVENT_CREATE_TS",
                new Timestamp(ts), Types.TIMESTAMP));
        jdbcEvent.addField(new JdbcEvent.Field("EVENT_SOURCE",
        		formatValueForColumn(pvEvent.getEventSource(), 80), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("ALERT_SOURCE",
        		formatValueForColumn(pvEvent.getAlertSource(), 256), Types.VARCHAR));
        // A null alert type is written as an empty string instead of calling toString on null.
        String alertStr = (pvEvent.getAlertType() == null) ? 
                "" : pvEvent.getAlertType().toString();
        jdbcEvent.addField(new JdbcEvent.Field("ALERT_TYPE",
        		formatValueForColumn(alertStr, 128), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("ALERT_DESC",
        		formatValueForColumn(pvEvent.getDescription(), 256), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("EVENT_USERNAME", 
        		formatValueForColumn(pvEvent.getEventUsername(), 80), Types.VARCHAR));

        return jdbcEvent;
    }
}
