/*
 * Turns a gateway lifecycle event into one JdbcEvent row for the JDBC destination. format checks
 * the event type, and makeEvent fills six columns in a fixed order, using the table name inherited
 * from JdbcBaseFormatter. Unlike the error formatter, the column set here does not depend on the
 * database type.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGLifeCycleEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;

public class JdbcLifecycleFormatter extends JdbcBaseFormatter
{
   public static final String BEAN_NAME = "JdbcLifecycleFormatter";

   protected JdbcLifecycleFormatter()
   {
      super(DestinationConfigType.JDBC, EventType.Lifecycle);
   }

   public Serializable format(Event inEvent, DestinationConfig inCfg)
         throws PgMenException
   {
      JdbcEvent jdbcEvent = null;

      // Other event types are logged as errors and give a null result.
      if (inEvent instanceof PGLifeCycleEvent)
      {
         jdbcEvent = makeEvent((PGLifeCycleEvent) inEvent);
      }
      else
      {
         LOG_RES.logger().error("0205.0613",
               new Object[] { PGLifeCycleEvent.class.getName(), inEvent });
      }

      return jdbcEvent;
   }

   private JdbcEvent makeEvent(PGLifeCycleEvent lcEvent)
   {

      JdbcEvent jdbcEvent = new JdbcEvent(EventType.Lifecycle, tableName);

      // EVENT_TYPE, NOT NULL
      jdbcEvent.addField(new JdbcEvent.Field("EVENT_TYPE",
            formatValueForColumn(EventType.Lifecycle.name(), 128),
            Types.VARCHAR));

      // EVENT_SOURCE
      jdbcEvent.addField(new JdbcEvent.Field("EVENT_SOURCE",
            formatValueForColumn(lcEvent.getEventSource(), 80),
            Types.VARCHAR));

      // TARGET_NAME
      jdbcEvent.addField(new JdbcEvent.Field("TARGET_NAME",
            formatValueForColumn(PolicyGateway.getInstance().getTargetName(), 64), Types.VARCHAR));
      
      // EVENT_CREATE_TS, NOT NULL
      long ts = (lcEvent.getTimestamp() == null) ? System.currentTimeMillis()
            : lcEvent.getTimestamp().getTimeInMillis();
      // A missing event timestamp falls back to the current time, so the column always gets a
      // value.
      jdbcEvent.addField(new JdbcEvent.Field("EVENT_CREATE_TS",
            new Timestamp(ts), Types.TIMESTAMP));

      // EVENT_STATUS
      jdbcEvent.addField(new JdbcEvent.Field("EVENT_STATUS",
            formatValueForColumn(lcEvent.getLifeCycleState().toString(), 128),
            Types.VARCHAR));

      // EVENT_DESC
      jdbcEvent.addField(new JdbcEvent.Field("EVENT_DESC",
            formatValueForColumn(lcEvent.getDescription(), 256),
            Types.VARCHAR));

      // EVENT_STATUS holds the lifecycle state's toString text, so the stored value follows that
      // type's string form.
      return jdbcEvent;
   }
}
