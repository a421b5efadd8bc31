/*
 * Turns a lifecycle event into a four-column JdbcEvent row for the JDBC destination: gateway
 * target name, creation time, lifecycle state and description. format checks the event type and
 * hands a matching event to makeEvent. Any other event is logged and yields null, so callers must
 * handle a null row. The table name comes from the inherited tableName field.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.LifeCycleEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Helper class to format PG Lifecycle Event Data into Database Table Rows
 */
public class JdbcLifecycleFormatter extends JdbcBaseFormatter {
	
    /**
     * Bean name to use to retrieve this component from the bean factory.
     */
    public static final String BEAN_NAME = "JdbcLifecycleFormatter";

    /**
     * Protected constructor for the JDBC destination and lifecycle events.
     */
    protected JdbcLifecycleFormatter() {
        super(DestinationConfigType.JDBC,
              EventType.Lifecycle);
    }

    @Override
    public Serializable format(DCEvent inEvent, DestinationConfig inCfg)
    throws PgMenException {
    	
    	JdbcEvent jdbcEvent= null;
    	LifeCycleEvent lcEvent = null; 

        // A wrong event type is not thrown as PgMenException. The error is logged with the
        // expected class name and the event, and null is returned.
        if (inEvent instanceof LifeCycleEvent) {
        	lcEvent = (LifeCycleEvent)inEvent; 
            jdbcEvent = makeEvent(lcEvent);
        } else {
            LOG_RES.logger().error("0205.0613", new Object[]{LifeCycleEvent.class.getName(), inEvent});
        }
        return jdbcEvent;
    }

    private JdbcEvent makeEvent(LifeCycleEvent lcEvent) {
    	JdbcEvent jdbcEvent = new JdbcEvent(EventType.Lifecycle, tableName);
    	
        // The target name is read from the PolicyGateway singleton, not from the event, so every
        // row from this gateway carries the same value.
        jdbcEvent.addField(new JdbcEvent.Field("TARGET_NAME", 
        		               formatValueForColumn(PolicyGateway.getInstance().getTargetName(), 64), 
                               Types.VARCHAR));
        
        // A missing event timestamp falls back to the current clock time, so EVENT_CREATE_TS is
        // never null.
        long ts = (lcEvent.getTimestamp() == null) ? 
        		      System.currentTimeMillis() : lcEvent.getTimestamp().getTimeInMillis();
        jdbcEvent.addField(new JdbcEvent.Field("EVENT_CREATE_TS",
        		new Timestamp(ts), Types.TIMESTAMP));
        jdbcEvent.addField(new JdbcEvent.Field("EVENT_STATUS",
        		formatValueForColumn(lcEvent.getLifeCycleState().toString(), 128), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("EVENT_DESC",
        		formatValueForColumn(lcEvent.getDescription(), 256), Types.VARCHAR));
        
    	return jdbcEvent;
    }
}
