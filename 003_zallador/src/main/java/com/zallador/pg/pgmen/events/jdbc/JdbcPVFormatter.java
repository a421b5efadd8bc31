/*
 * Builds the database row for a policy-violation event in the same way as the monitor formatter.
 * format accepts only a PGPolicyViolationEvent, and makeEvent turns its getters into named
 * columns, each with a java.sql.Types code, passing text through formatValueForColumn with the
 * column width. Unlike the monitor row, the consumer column comes from a single application name,
 * and an HTTP_METHOD column is added. SERVICE_KEY and ORG_KEY are appended only when Utils reports
 * an Oracle data source.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGPolicyViolationEvent;
import com.zallador.pg.pgmen.events.PolicyViolationEvent;
import com.zallador.pg.pgmen.events.jdbc.JdbcEvent.Field;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.utils.Utils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;

public class JdbcPVFormatter extends JdbcBaseFormatter
{
    public static final String BEAN_NAME = "JdbcPVFormatter";

    protected JdbcPVFormatter()
    {
        super(DestinationConfigType.JDBC, EventType.PolicyViolation);
    }

    @Override
    public Serializable format(Event inEvent, DestinationConfig inCfg) throws PgMenException
    {
        JdbcEvent jdbcEvent = null;

        // Any event that is not a PGPolicyViolationEvent is logged and yields null, so the caller
        // gets no row for it.
        if (inEvent instanceof PGPolicyViolationEvent) {
            jdbcEvent = makeEvent((PGPolicyViolationEvent) inEvent);
        } else {
            LOG_RES.logger().error("0205.0613", new Object[]{PolicyViolationEvent.class.getName(), inEvent});
        }

        return jdbcEvent;
    }

    private JdbcEvent makeEvent(PGPolicyViolationEvent pvEvent)
    {
        // The row's type is fixed to PolicyViolation here and in EVENT_TYPE below; the event is
        // not asked for its own type.
        JdbcEvent jdbcEvent = new JdbcEvent(EventType.PolicyViolation, tableName);

        jdbcEvent.addField(new Field("EVENT_TYPE", formatValueForColumn(EventType.PolicyViolation.name(), 128), Types.VARCHAR));

        jdbcEvent.addField(new Field("APPLICATION_NAME",
                formatValueForColumn(pvEvent.getApplicationName(), 128), Types.VARCHAR));

        // The response code is stored as a NUMERIC value without a column width.
        jdbcEvent.addField(new Field("RESPONSE_CODE", pvEvent.getResponseCode(), Types.NUMERIC));
        jdbcEvent.addField(new Field("SESSION_ID", formatValueForColumn(pvEvent.getSessionId(), 128), Types.VARCHAR));
        jdbcEvent.addField(new Field("SERVICE_NAME", formatValueForColumn(pvEvent.getApiName(), 256), Types.VARCHAR));
        jdbcEvent.addField(new Field("SERVICE_VERSION", formatValueForColumn(pvEvent.getApiVersion(), 256), Types.VARCHAR));
        jdbcEvent.addField(new Field("OPERATION_NAME", formatValueForColumn(pvEvent.getOperationName(), 256), Types.VARCHAR));
        jdbcEvent.addField(new Field("NATIVE_ENDPOINT", formatValueForColumn(pvEvent.getTargetEPR(), 4000), Types.VARCHAR));
        // BINDING_NAME, and USER_AGENT further down, are always written as the empty string.
        jdbcEvent.addField(new Field("BINDING_NAME", formatValueForColumn("", 256), Types.VARCHAR));
        jdbcEvent.addField(new Field("TARGET_NAME", formatValueForColumn(PolicyGateway.getInstance().getTargetName(), 64), Types.VARCHAR));
        // CONSUMER_NAME is filled from the single application name passed through formatConsumer;
        // no list of names is joined here.
        jdbcEvent.addField(new Field("CONSUMER_NAME", formatValueForColumn(formatConsumer(pvEvent.getApplicationName()), 128), Types.VARCHAR));
        jdbcEvent.addField(new Field("CONSUMER_IP", formatValueForColumn(pvEvent.getApplicationIP(), 32), Types.VARCHAR));
        jdbcEvent.addField(new Field("CONSUMER_ID", formatValueForColumn(pvEvent.getApplicationId(), 256), Types.VARCHAR));

        // If the event has no timestamp, the current clock is used, so the row then records when
        // it was formatted.
        long ts = pvEvent.getTimestamp() == null ? System.currentTimeMillis() : pvEvent.getTimestamp().getTimeInMillis();
        jdbcEvent.addField(new Field("EVENT_CREATE_TS", new Timestamp(ts), Types.TIMESTAMP));

        jdbcEvent.addField(new Field("EVENT_SOURCE", formatValueForColumn(pvEvent.getEventSource(), 80), Types.VARCHAR));
        jdbcEvent.addField(new Field("ALERT_SOURCE", formatValueForColumn(pvEvent.getAlertSource(), 256), Types.VARCHAR));

        // A null alert type is written as the empty string instead of failing on toString.
        String alertStr = pvEvent.getAlertType() == null ? "" : pvEvent.getAlertType().toString();
        jdbcEvent.addField(new Field("ALERT_TYPE", formatValueForColumn(alertStr, 128), Types.VARCHAR));
        jdbcEvent.addField(new Field("ALERT_DESC", formatValueForColumn(pvEvent.getDescription(), 256), Types.VARCHAR));

        jdbcEvent.addField(new Field("EVENT_USERNAME", formatValueForColumn(pvEvent.getEventUsername(), 80), Types.VARCHAR));

        jdbcEvent.addField(new Field("API_NAME", formatValueForColumn(pvEvent.getApiName(), 256), Types.VARCHAR));
        jdbcEvent.addField(new Field("API_VERSION", formatValueForColumn(pvEvent.getApiVersion(), 256), Types.VARCHAR));
        jdbcEvent.addField(new Field("API_ID", formatValueForColumn(pvEvent.getApiId(), 256), Types.VARCHAR));

        jdbcEvent.addField(new Field("APPLICATION_IP", formatValueForColumn(pvEvent.getApplicationIP(), 64), Types.VARCHAR));
        jdbcEvent.addField(new Field("APPLICATION_ID", formatValueForColumn(pvEvent.getApplicationId(), 256), Types.VARCHAR));
        jdbcEvent.addField(new Field("USER_AGENT", formatValueForColumn("", 256), Types.VARCHAR));

        // HTTP_METHOD, with width 8, is the one column this row has that the monitor row does not.
        jdbcEvent.addField(new Field("HTTP_METHOD", formatValueForColumn(pvEvent.getHttpMethod(), 8), Types.VARCHAR));

        // Both key columns are derived from the API id and exist only for an Oracle data source.
        if (Utils.isOracleDataSource()) {
            jdbcEvent.addField(new Field("SERVICE_KEY", formatValueForColumn(formatServiceKey(pvEvent.getApiId()), 128), Types.VARCHAR));
            jdbcEvent.addField(new Field("ORG_KEY", formatValueForColumn(getOrgKey(pvEvent.getApiId()), 128), Types.VARCHAR));
        }
        return jdbcEvent;
    }
}
