/*
 * Turns a monitor event into a JdbcEvent, a row for the inherited tableName made of named columns,
 * each with a value and a java.sql.Types code. format is the entry point. It checks the event's
 * class and hands a matching event to makeEvent. makeEvent reads the event's getters and passes
 * each text value, with its column width, to the inherited formatValueForColumn. formatConsumers
 * joins the event's several application names into the one consumer column. Two key columns are
 * added only when Utils reports an Oracle data source, so the set of columns in the row depends on
 * that setting.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGMonitorEvent;
import com.zallador.pg.pgmen.events.jdbc.JdbcEvent.Field;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.Utils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;

public class JdbcMonitorFormatter extends JdbcBaseFormatter
{
  public static final String BEAN_NAME = "JdbcMonitorFormatter";

  private boolean includeCollectionKey = false;

  protected JdbcMonitorFormatter()
  {
    super(DestinationConfigType.JDBC, EventType.Monitor);
  }

  @Override
  public Serializable format(Event inEvent, DestinationConfig inCfg) throws PgMenException
  {
    JdbcEvent jdbcEvent = null;

    // Any other event type is logged with the expected class name and the event itself, and null
    // is returned instead of a row, so callers must be ready for null.
    if (inEvent instanceof PGMonitorEvent)
      jdbcEvent = makeEvent((PGMonitorEvent) inEvent);
    else
      LOG_RES.logger().error("0205.0613", new Object[]{PGMonitorEvent.class.getName(), inEvent});

    return jdbcEvent;
  }

  private JdbcEvent makeEvent(PGMonitorEvent monEvent)
  {
    // Columns are added one at a time, in the order written below.
    JdbcEvent jdbcEvent = new JdbcEvent(EventType.Monitor, tableName);

    jdbcEvent.addField(new Field("EVENT_TYPE", formatValueForColumn(EventType.Monitor.name(), 128), Types.VARCHAR));

    jdbcEvent.addField(new Field("APPLICATION_NAME",
        formatValueForColumn(monEvent.getApplicationName(), 128), Types.VARCHAR));
    // The response code goes in as a NUMERIC column without a width; only text values are passed
    // with a column width.
    jdbcEvent.addField(new Field("RESPONSE_CODE", monEvent.getResponseCode(), Types.NUMERIC));
    jdbcEvent.addField(new Field("SESSION_ID", formatValueForColumn(monEvent.getSessionId(), 128), Types.VARCHAR));
    jdbcEvent.addField(new Field("SERVICE_NAME", formatValueForColumn(monEvent.getApiName(), 256), Types.VARCHAR));
    jdbcEvent.addField(new Field("SERVICE_VERSION", formatValueForColumn(monEvent.getApiVersion(), 256), Types.VARCHAR));
    jdbcEvent.addField(new Field("OPERATION_NAME", formatValueForColumn(monEvent.getOperationName(), 256), Types.VARCHAR));
    jdbcEvent.addField(new Field("NATIVE_ENDPOINT", formatValueForColumn(monEvent.getTargetEPR(), 4000), Types.VARCHAR));
    // BINDING_NAME, and USER_AGENT further down, are always given the empty string, so those
    // columns never carry event data.
    jdbcEvent.addField(new Field("BINDING_NAME", formatValueForColumn("", 256), Types.VARCHAR));
    jdbcEvent.addField(new Field("TARGET_NAME",
        formatValueForColumn(PolicyGateway.getInstance().getTargetName(), 64), Types.VARCHAR));
    // CONSUMER_NAME gets every consumer joined by formatConsumers, while APPLICATION_NAME above
    // gets only the single application name. The joined string is passed with width 128 like any
    // other text value.
    jdbcEvent.addField(new Field("CONSUMER_NAME", formatValueForColumn(formatConsumers(monEvent), 128), Types.VARCHAR));
    jdbcEvent.addField(new Field("CONSUMER_IP", formatValueForColumn(monEvent.getApplicationIP(), 64), Types.VARCHAR));
    jdbcEvent.addField(new Field("CONSUMER_ID", formatValueForColumn(monEvent.getApplicationId(), 256), Types.VARCHAR));

    // If the event has no timestamp, the current clock is used, so EVENT_CREATE_TS then records
    // when the row was formatted rather than when the event happened.
    long ts = monEvent.getTimestamp() == null ? System.currentTimeMillis() : monEvent.getTimestamp().getTimeInMillis();
    jdbcEvent.addField(new Field("EVENT_CREATE_TS", new Timestamp(ts), Types.TIMESTAMP));

    jdbcEvent.addField(new Field("EVENT_SOURCE", formatValueForColumn(monEvent.getEventSource(), 80), Types.VARCHAR));
    jdbcEvent.addField(new Field("ALERT_SOURCE", formatValueForColumn(monEvent.getAlertSource(), 256), Types.VARCHAR));

    // The alert type is written through toString, and a null alert type becomes an empty string
    // rather than throwing.
    String alertStr = monEvent.getAlertType() == null ? "" : monEvent.getAlertType().toString();
    jdbcEvent.addField(new Field("ALERT_TYPE", formatValueForColumn(alertStr, 128), Types.VARCHAR));
    jdbcEvent.addField(new Field("ALERT_DESC", formatValueForColumn(monEvent.getDescription(), 256), Types.VARCHAR));

    jdbcEvent.addField(new Field("MONITOR_ATTR", formatValueForColumn(monEvent.getMonitoredAttribute(), 256), Types.VARCHAR));

    jdbcEvent.addField(new Field("EVENT_USERNAME", formatValueForColumn(monEvent.getEventUsername(), 80), Types.VARCHAR));
    jdbcEvent.addField(new Field("API_NAME", formatValueForColumn(monEvent.getApiName(), 256), Types.VARCHAR));
    jdbcEvent.addField(new Field("API_VERSION", formatValueForColumn(monEvent.getApiVersion(), 256), Types.VARCHAR));
    jdbcEvent.addField(new Field("API_ID", formatValueForColumn(monEvent.getApiId(), 256), Types.VARCHAR));
    jdbcEvent.addField(new Field("APPLICATION_IP", formatValueForColumn(monEvent.getApplicationIP(), 64), Types.VARCHAR));
    jdbcEvent.addField(new Field("APPLICATION_ID", formatValueForColumn(monEvent.getApplicationId(), 256), Types.VARCHAR));
    jdbcEvent.addField(new Field("USER_AGENT", formatValueForColumn("", 256), Types.VARCHAR));

    // SERVICE_KEY and ORG_KEY are both derived from the API id and are added only for an Oracle
    // data source; for other databases the row has no such columns.
    if (Utils.isOracleDataSource()) {
      jdbcEvent.addField(new Field("SERVICE_KEY", formatValueForColumn(formatServiceKey(monEvent.getApiId()), 128), Types.VARCHAR));
      jdbcEvent.addField(new Field("ORG_KEY", formatValueForColumn(getOrgKey(monEvent.getApiId()), 128), Types.VARCHAR));
    }

    return jdbcEvent;
  }

  /**
   * Builds a comma-separated list from the event's application names, each passed through
   * formatConsumer. A result for which eitherNullOrEmpty is true is dropped. idx counts only the
   * kept entries, so commas go only between them: for names A, one that formats to empty, and B,
   * the result is "A,B". A null list gives an empty string.
   */
  private String formatConsumers(PGMonitorEvent monEvent)
  {
    StringBuilder builder = new StringBuilder();

    if (monEvent.getApplicationNames() != null) {
      int idx = 0;
      String formatted = null;

      for (String consumer : monEvent.getApplicationNames()) {
        formatted = formatConsumer(consumer);

        if (!CollectionUtils.eitherNullOrEmpty(formatted)) {
          if (idx > 0)
            builder.append(",");

          builder.append(formatted);
          idx++;
        }
      }
    }

    return builder.toString();
  }

  public boolean isIncludeCollectionKey()
  {
    return includeCollectionKey;
  }

  public void setIncludeCollectionKey(boolean includeCollectionKey)
  {
    this.includeCollectionKey = includeCollectionKey;
  }
}
