/*
 * Converts error events into JdbcEvent rows for the configured table, one field per column, with
 * each text value clipped to that column's width. Any other kind of event is logged as an error
 * and yields null instead of a row.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.ErrorEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;

public class JdbcErrorFormatter extends JdbcBaseFormatter
{

	public static final String BEAN_NAME = "JdbcErrorFormatter";

	protected JdbcErrorFormatter()
	{
		super(DestinationConfigType.JDBC, EventType.Error);
	}

	/**
	 * @see com.zallador.pg.pgmen.events.BaseEventFormatter#format(com.zallador.pg.pgmen.events.DCEvent,
	 *      com.zallador.pg.pgmen.policy.config.DestinationConfig)
	 */
	@Override
	public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException
	{
		JdbcEvent jdbcEvent = null;

		if (inEvent instanceof ErrorEvent)
		{
			jdbcEvent = makeEvent((ErrorEvent) inEvent);
		}
		else
		{
			LOG_RES.logger().error("0205.0613", new Object[] { ErrorEvent.class.getName(), inEvent });

		}

		return jdbcEvent;
	}

	// --------------------------- Private methods ---------------------------------

	private JdbcEvent makeEvent(ErrorEvent errEvent)
	{
		// Fields are added in a fixed order that the set preserves. The batch processor binds
		// values by position against the column list built from that same set.
		JdbcEvent jdbcEvent = new JdbcEvent(EventType.Error, tableName);
		
		// A null or empty source value is stored as an empty string rather than SQL NULL, because
		// formatValueForColumn maps it to "".
		jdbcEvent.addField(new JdbcEvent.Field("SESSION_ID", formatValueForColumn(errEvent.getSessionId(), 128), Types.VARCHAR));

		jdbcEvent.addField(new JdbcEvent.Field("SERVICE_NAME", formatValueForColumn(errEvent.getServiceName(), 256), Types.VARCHAR));

		jdbcEvent.addField(new JdbcEvent.Field("SERVICE_VERSION", formatValueForColumn(errEvent.getServiceVersion(), 256),
				Types.VARCHAR));

		jdbcEvent.addField(new JdbcEvent.Field("OPERATION_NAME", formatValueForColumn(errEvent.getOperationName(), 256),
				Types.VARCHAR));

		// The endpoint gets the widest limit used here, 4000 characters, the same as ERROR_DESC.
		jdbcEvent.addField(new JdbcEvent.Field("NATIVE_ENDPOINT", formatValueForColumn(errEvent.getTargetEPR(), 4000),
				Types.VARCHAR));

		// This column always receives an empty string.
		jdbcEvent.addField(new JdbcEvent.Field("BINDING_NAME", formatValueForColumn("", 256), Types.VARCHAR));

		jdbcEvent.addField(new JdbcEvent.Field("TARGET_NAME", formatValueForColumn(PolicyGateway.getInstance().getTargetName(), 64),
				Types.VARCHAR));

		// The name is defaulted or trimmed first and then clipped, so a null consumer name is
		// stored as "unknown".
		jdbcEvent.addField(new JdbcEvent.Field("CONSUMER_NAME", formatValueForColumn(formatConsumerName(errEvent.getConsumerName()), 128),
				Types.VARCHAR));

		jdbcEvent.addField(new JdbcEvent.Field("CONSUMER_IP", formatValueForColumn(errEvent.getConsumerIP(), 64), Types.VARCHAR));

		jdbcEvent.addField(new JdbcEvent.Field("CONSUMER_ID", formatValueForColumn(formatConsumerId(errEvent.getConsumerId()), 256),
				Types.VARCHAR));

		// A missing event timestamp falls back to the current time, so EVENT_CREATE_TS always has
		// a value.
		long ts = errEvent.getTimestamp() == null ? System.currentTimeMillis() : errEvent.getTimestamp()
				.getTimeInMillis();

		jdbcEvent.addField(new JdbcEvent.Field("EVENT_CREATE_TS", new Timestamp(ts), Types.TIMESTAMP));

		jdbcEvent
				.addField(new JdbcEvent.Field("EVENT_SOURCE", formatValueForColumn(errEvent.getEventSource(), 80), Types.VARCHAR));

		jdbcEvent.addField(new JdbcEvent.Field("EVENT_USERNAME", formatValueForColumn(errEvent.getEventUsername(), 80),
				Types.VARCHAR));

		jdbcEvent.addField(new JdbcEvent.Field("ERROR_SOURCE", formatValueForColumn(errEvent.getErrorSource(), 256), Types.VARCHAR));

		jdbcEvent.addField(new JdbcEvent.Field("ERROR_DESC", formatValueForColumn(errEvent.getDescription(), 4000), Types.VARCHAR));

		return jdbcEvent;
	}
}
