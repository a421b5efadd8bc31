/*
 * Builds the database row for a performance-data event, combining the event's identity fields with
 * statistics read from its Accumulator for one time interval. format accepts only a PerfDataEvent
 * and delegates to makeEvent. makeEvent looks up two beans through BeanConfigUtil. The
 * JdbcPerfMetricsFormatter registered under BEAN_NAME supplies the true and false strings for the
 * flag columns. MetricsFormatter's isIncludeFaults decides whether the response-time figures count
 * failed calls. Each text value is passed with its column width to formatValueForColumn, and the
 * Oracle-only key columns are added last.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.MetricInfoFormatter;
import com.zallador.pg.pgmen.events.PerfDataEvent;
import com.zallador.pg.pgmen.events.jdbc.JdbcEvent.Field;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.utils.Utils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;

public class JdbcPerfMetricsFormatter extends JdbcBaseFormatter
{
  /**
   * Key under which makeEvent fetches the registered JdbcPerfMetricsFormatter bean.
   */
  public static final String BEAN_NAME = "JdbcPerfMetricsFormatter";

  private boolean includeCollectionKey = false;

  protected JdbcPerfMetricsFormatter()
  {
    super(DestinationConfigType.JDBC, EventType.PerformanceData);
  }

  @Override
  public Serializable format(Event inEvent, DestinationConfig inCfg) throws PgMenException
  {
    JdbcEvent jdbcEvent = null;

    // Any other event type is logged and yields null instead of a row.
    if (inEvent instanceof PerfDataEvent)
      jdbcEvent = makeEvent((PerfDataEvent) inEvent);
    else
      LOG_RES.logger().error("0205.0613", new Object[]{PerfDataEvent.class.getName(), inEvent});

    return jdbcEvent;
  }

  private JdbcEvent makeEvent(PerfDataEvent perfEvent)
  {
    // The true and false strings come from the bean registered under BEAN_NAME, not from this
    // instance, so that bean's settings apply. The lookup runs again for every event.
    JdbcPerfMetricsFormatter jdbcFormatter = (JdbcPerfMetricsFormatter) BeanConfigUtil.getInstance().
        getBean(BEAN_NAME);

    // MetricsFormatter's include-faults setting is read for INCLUDE_FAULTS and again for each
    // response-time statistic, so within one row every one of these follows the same setting.
    MetricInfoFormatter metricsFormatter = (MetricInfoFormatter) BeanConfigUtil.getInstance().
            getBean("MetricsFormatter");

    JdbcEvent jdbcEvent = new JdbcEvent(EventType.PerformanceData, tableName);

    // Unlike the other two formatters, EVENT_TYPE here comes from the event's own type rather than
    // from a constant.
    jdbcEvent.addField(new Field("EVENT_TYPE", formatValueForColumn(perfEvent.getEventType().name(), 128), Types.VARCHAR));

    jdbcEvent.addField(new Field("SERVICE_NAME", formatValueForColumn(perfEvent.getApiName(), 256), Types.VARCHAR));
    jdbcEvent.addField(new Field("SERVICE_VERSION", formatValueForColumn(perfEvent.getApiVersion(), 256), Types.VARCHAR));
    jdbcEvent.addField(new Field("API_NAME", formatValueForColumn(perfEvent.getApiName(), 256), Types.VARCHAR));
    jdbcEvent.addField(new Field("API_VERSION", formatValueForColumn(perfEvent.getApiVersion(), 256), Types.VARCHAR));
    jdbcEvent.addField(new Field("API_ID", formatValueForColumn(perfEvent.getApiId(), 256), Types.VARCHAR));

    jdbcEvent.addField(new Field("OPERATION_NAME", formatValueForColumn(perfEvent.getOperationName(), 256), Types.VARCHAR));
    jdbcEvent.addField(new Field("NATIVE_ENDPOINT", formatValueForColumn(perfEvent.getTargetEPR(), 4000), Types.VARCHAR));
    jdbcEvent.addField(new Field("BINDING_NAME", formatValueForColumn("", 256), Types.VARCHAR));
    jdbcEvent.addField(new Field("TARGET_NAME",
                  formatValueForColumn(PolicyGateway.getInstance().getTargetName(), 64), Types.VARCHAR));

    // If the event has no timestamp, the current clock is used instead.
    long ts = perfEvent.getTimestamp() == null ? System.currentTimeMillis() : perfEvent.getTimestamp().getTimeInMillis();
    jdbcEvent.addField(new Field("EVENT_CREATE_TS", new Timestamp(ts), Types.TIMESTAMP));
    jdbcEvent.addField(new Field("EVENT_SOURCE", formatValueForColumn(perfEvent.getEventSource(), 80), Types.VARCHAR));

    // The true or false string is stored in a one-character CHAR column, passed with width 1.
    String includeStr = metricsFormatter.isIncludeFaults() ? jdbcFormatter.getTrueFormat() : jdbcFormatter.getFalseFormat();
    jdbcEvent.addField(new Field("INCLUDE_FAULTS", formatValueForColumn(includeStr, 1), Types.CHAR));

    // The interval bounds are read from the accumulator's time interval and wrapped as Timestamps,
    // which take epoch milliseconds.
    jdbcEvent.addField(new Field("INTERVAL_START",
        new Timestamp(perfEvent.getAccumulator().getTimeInterval().getStart()), Types.TIMESTAMP));

    jdbcEvent.addField(new Field("INTERVAL_STOP",
        new Timestamp(perfEvent.getAccumulator().getTimeInterval().getStop()), Types.TIMESTAMP));

    jdbcEvent.addField(new Field("USER_AGENT", formatValueForColumn("", 256), Types.VARCHAR));

    Accumulator acc = perfEvent.getAccumulator();
    int avail = acc.getAvailability();
    jdbcEvent.addField(new Field("AVAIL", avail, Types.INTEGER));

    boolean isUp = acc.isApiUpNow();
    String upStr = isUp ? jdbcFormatter.getTrueFormat() : jdbcFormatter.getFalseFormat();
    jdbcEvent.addField(new Field("LIVELY", formatValueForColumn(upStr, 1), Types.CHAR));

    int fail = acc.getFailureCount();
    jdbcEvent.addField(new Field("FAULT_COUNT", fail, Types.INTEGER));

    int success = acc.getSuccessCount();
    jdbcEvent.addField(new Field("SUCCESS_COUNT", success, Types.INTEGER));

    // The total is computed here rather than read from the accumulator: 7 successes and 3 failures
    // give a TOTAL_COUNT of 10.
    jdbcEvent.addField(new Field("TOTAL_COUNT", success + fail, Types.INTEGER));

    // With faults included, the slowest, fastest and average figures cover all calls; otherwise
    // they cover only successful ones. Each float is cast to int, which truncates toward zero, so
    // 12.9 is stored as 12.
    float max = metricsFormatter.isIncludeFaults() ? acc.getSlowestInvoke() : acc.getSlowestGoodInvoke();
    jdbcEvent.addField(new Field("MAX_RESP", (int) max, Types.INTEGER));

    float min = metricsFormatter.isIncludeFaults() ? acc.getFastestInvoke() : acc.getFastestGoodInvoke();
    jdbcEvent.addField(new Field("MIN_RESP", (int) min, Types.INTEGER));

    float avg = metricsFormatter.isIncludeFaults() ? acc.getCombinedAverage() : acc.getAverageSuccess();
    jdbcEvent.addField(new Field("AVG_RESP", (int) avg, Types.INTEGER));

    // SERVICE_KEY and ORG_KEY are derived from the API id and are added only for an Oracle data
    // source.
    if (Utils.isOracleDataSource()) {
      jdbcEvent.addField(new Field("SERVICE_KEY", formatValueForColumn(formatServiceKey(perfEvent.getApiId()), 128), Types.VARCHAR));
      jdbcEvent.addField(new Field("ORG_KEY", formatValueForColumn(getOrgKey(perfEvent.getApiId()), 128), Types.VARCHAR));
    }

    return jdbcEvent;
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
