/*
 * Turns a gateway error event into one JdbcEvent row for the JDBC destination. format accepts any
 * Event, but only a PGErrorEvent reaches makeEvent, which fills one field per column in a fixed
 * order. The row uses the table name inherited from JdbcBaseFormatter, and JdbcEvent builds its
 * INSERT statement from the field list. Two key columns are added only when Utils reports an
 * Oracle data source, so the column set depends on that check.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGErrorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.utils.Utils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;

public class JdbcErrorFormatter extends JdbcBaseFormatter
{
   public static final String BEAN_NAME = "JdbcErrorFormatter";

   protected JdbcErrorFormatter()
   {
      // Registers this formatter for the JDBC destination type and the Error event type through
      // the base constructor.
      super(DestinationConfigType.JDBC, EventType.Error);
   }

   public Serializable format(Event inEvent, DestinationConfig inCfg)
         throws PgMenException
   {
      JdbcEvent jdbcEvent = null;

      // Any other event type is logged as an error and gives a null result rather than an
      // exception, so the caller receives null.
      if (inEvent instanceof PGErrorEvent)
      {
         jdbcEvent = makeEvent((PGErrorEvent) inEvent);
      }
      else
      {
         LOG_RES.logger().error("0205.0613", new Object[] { PGErrorEvent.class.getName(),
               inEvent });
      }

      return jdbcEvent;
   }

   /**
    * Fields are added in call order, and JdbcEvent keeps that order for both the column list and
    * the placeholders. Each value stays paired with its column name, so reordering these calls
    * changes only the column order of the INSERT.
    */
   private JdbcEvent makeEvent(PGErrorEvent errEvent)
   {

      // Several columns read the same getter. SERVICE_NAME and API_ID both use getApiId, and
      // SERVICE_VERSION and API_VERSION both use getApiVersion. CONSUMER_IP and APPLICATION_IP
      // repeat the application IP, and CONSUMER_ID and APPLICATION_ID repeat the application ID.
      // BINDING_NAME and USER_AGENT always get an empty string. JdbcEvent treats fields with equal
      // column names as one, so every column name here must stay distinct or the later field is
      // dropped.
      JdbcEvent jdbcEvent = new JdbcEvent(EventType.Error, tableName);

      // EVENT_TYPE, NOT NULL
      jdbcEvent.addField(new JdbcEvent.Field("EVENT_TYPE", formatValueForColumn(EventType.Error.name(), 128), Types.VARCHAR));

      // RESPONSE_CODE
      jdbcEvent.addField(new JdbcEvent.Field("RESPONSE_CODE", errEvent.getResponseCode(), Types.NUMERIC));

      // APPLICATION_NAME
      jdbcEvent.addField(new JdbcEvent.Field("APPLICATION_NAME", formatValueForColumn(errEvent.getApplicationName(), 128), Types.VARCHAR));

      // SESSION_ID
      jdbcEvent.addField(new JdbcEvent.Field("SESSION_ID", formatValueForColumn(errEvent.getSessionId(), 128), Types.VARCHAR));

      // SERVICE_NAME
      jdbcEvent.addField(new JdbcEvent.Field("SERVICE_NAME", formatValueForColumn(errEvent.getApiId(), 256), Types.VARCHAR));

      // SERVICE_VERSION
      jdbcEvent.addField(new JdbcEvent.Field("SERVICE_VERSION", formatValueForColumn(errEvent.getApiVersion(), 256), Types.VARCHAR));

      // OPERATION_NAME
      jdbcEvent.addField(new JdbcEvent.Field("OPERATION_NAME", formatValueForColumn(errEvent.getOperationName(), 256), Types.VARCHAR));

      // NATIVE_ENDPOINT
      jdbcEvent.addField(new JdbcEvent.Field("NATIVE_ENDPOINT", formatValueForColumn(errEvent.getTargetEPR(), 4000), Types.VARCHAR));

      // BINDING_NAME
      jdbcEvent.addField(new JdbcEvent.Field("BINDING_NAME", formatValueForColumn("", 256), Types.VARCHAR));

      // TARGET_NAME
      jdbcEvent.addField(new JdbcEvent.Field("TARGET_NAME", formatValueForColumn(PolicyGateway.getInstance().getTargetName(), 64), Types.VARCHAR));

      // CONSUMER_NAME
      jdbcEvent.addField(new JdbcEvent.Field("CONSUMER_NAME", formatValueForColumn(formatConsumer(errEvent.getApplicationName()), 128), Types.VARCHAR));

      // CONSUMER_IP
      jdbcEvent.addField(new JdbcEvent.Field("CONSUMER_IP", formatValueForColumn(errEvent.getApplicationIP(), 64), Types.VARCHAR));
      // CONSUMER_ID
      jdbcEvent.addField(new JdbcEvent.Field("CONSUMER_ID",
            formatValueForColumn(errEvent.getApplicationId(), 256),
            Types.VARCHAR));

      // EVENT_CREATE_TS, NOT NULL
      long ts = (errEvent.getTimestamp() == null) ? System.currentTimeMillis()
            : errEvent.getTimestamp().getTimeInMillis();
      // An event without a timestamp is stamped with the current time so the column always gets a
      // value. For example, a Calendar holding 1000 ms becomes Timestamp(1000).
      jdbcEvent.addField(new JdbcEvent.Field("EVENT_CREATE_TS", new Timestamp(ts), Types.TIMESTAMP));

      // EVENT_SOURCE
      jdbcEvent.addField(new JdbcEvent.Field("EVENT_SOURCE", formatValueForColumn(errEvent.getEventSource(), 80), Types.VARCHAR));

      // EVENT_USERNAME
      jdbcEvent.addField(new JdbcEvent.Field("EVENT_USERNAME", formatValueForColumn(errEvent.getEventUsername(), 80), Types.VARCHAR));

      // ERROR_SOURCE
      jdbcEvent.addField(new JdbcEvent.Field("ERROR_SOURCE", formatValueForColumn(errEvent.getErrorSource(), 256), Types.VARCHAR));

      // ERROR_DESC
      jdbcEvent.addField(new JdbcEvent.Field("ERROR_DESC", formatValueForColumn(errEvent.getDescription(), 4000), Types.VARCHAR));

      // API_NAME
      jdbcEvent.addField(new JdbcEvent.Field("API_NAME", formatValueForColumn(errEvent.getApiName(), 256), Types.VARCHAR));

      // API_VERSION
      jdbcEvent.addField(new JdbcEvent.Field("API_VERSION", formatValueForColumn(errEvent.getApiVersion(), 256), Types.VARCHAR));

      // API_ID
      jdbcEvent.addField(new JdbcEvent.Field("API_ID", formatValueForColumn(errEvent.getApiId(), 256), Types.VARCHAR));

      // APPLICATION_IP
      jdbcEvent.addField(new JdbcEvent.Field("APPLICATION_IP", formatValueForColumn(errEvent.getApplicationIP(), 64), Types.VARCHAR));

      // APPLICATION_ID
      jdbcEvent.addField(new JdbcEvent.Field("APPLICATION_ID", formatValueForColumn(errEvent.getApplicationId(), 256), Types.VARCHAR));

      // USER_AGENT
      jdbcEvent.addField(new JdbcEvent.Field("USER_AGENT",
            formatValueForColumn("", 256),
            Types.VARCHAR));

      // HTTP_METHOD
      jdbcEvent.addField(new JdbcEvent.Field("HTTP_METHOD", formatValueForColumn(errEvent.getHttpMethod(), 8), Types.VARCHAR));

      // CORRELATIONID
      jdbcEvent.addField(new JdbcEvent.Field("CORRELATIONID", formatValueForColumn(errEvent.getCorrelationID(), 256), Types.VARCHAR));

      // Additional columns for Oracle DB
      if (Utils.isOracleDataSource())
      {
         // SERVICE_KEY
         jdbcEvent.addField(new JdbcEvent.Field("SERVICE_KEY", formatValueForColumn(formatServiceKey(errEvent.getApiId()), 128),
               Types.VARCHAR));

         // ORG_KEY
         jdbcEvent.addField(new JdbcEvent.Field("ORG_KEY", formatValueForColumn(getOrgKey(errEvent.getApiId()), 128),
               Types.VARCHAR));
      }

      // On an Oracle data source the row also carries SERVICE_KEY and ORG_KEY, both derived from
      // the API id, so its INSERT has two more columns than on other databases.
      return jdbcEvent;
   }
}
