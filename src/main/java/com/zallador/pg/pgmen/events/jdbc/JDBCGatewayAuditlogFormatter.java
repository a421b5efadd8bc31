/*
 * Converts audit log events into JdbcEvent rows for the JDBC destination, turning each event
 * property into a named, typed field. Text is cut to a per-column UTF-8 byte limit by the
 * inherited formatValueForColumn, and the creation date is stored both as text and as a SQL
 * timestamp.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.AuditlogEvent;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

public class JDBCGatewayAuditlogFormatter extends JdbcBaseFormatter
{

	public static final String BEAN_NAME="JDBCGatewayAuditlogFormatter";
	private boolean includeCollectionKey = false;

	protected JDBCGatewayAuditlogFormatter()
	{
		super(DestinationConfigType.JDBC,EventType.GatewayAuditLogEvent);
	}

	/**
	 * Map the Audit log event properties to a new JDBCEvent containing fields
	 * for sending to the database.
	 */
	public Serializable format(Event inEvent, DestinationConfig inCfg) throws PgMenException
	{
		JdbcEvent jdbcEvent = null;

		// Any other event type is logged as an error and yields null rather than an exception, so
		// callers must handle a null result.
		if (inEvent instanceof AuditlogEvent)
		{
			jdbcEvent = makeEvent((AuditlogEvent) inEvent);
		}
		else
		{
			LOG_RES.logger().error("0205.0613", AuditlogEvent.class.getName(), inEvent);
		}

		return jdbcEvent;
	}

	private JdbcEvent makeEvent(AuditlogEvent auditlogEvent) 
	{	
		// tableName comes from the inherited setter and is still null if it was never set.
		JdbcEvent jdbcEvent = new JdbcEvent(EventType.GatewayAuditLogEvent,
				tableName);		

		// The batch processor binds getFields() in iteration order from parameter 1, so the order
		// of these fields matters to the SQL that uses them.
		jdbcEvent.addField(new JdbcEvent.Field(AUDIT_ACTION, formatValueForColumn(auditlogEvent.getAction(), 256), Types.VARCHAR));
		jdbcEvent.addField(new JdbcEvent.Field(AUDIT_CLIENT_IP_ADDRESS, formatValueForColumn(auditlogEvent.getClientIPAddress(), 256), Types.VARCHAR));
		jdbcEvent.addField(new JdbcEvent.Field(AUDIT_MESSAGE, formatValueForColumn(auditlogEvent.getMessage(),512), Types.VARCHAR));
		jdbcEvent.addField(new JdbcEvent.Field(AUDIT_OBJECT, formatValueForColumn(auditlogEvent.getObject(),256), Types.VARCHAR));
		// getObjectType() must not be null, because name() is called on it directly. Other null or
		// empty values become an empty string in formatValueForColumn.
		jdbcEvent.addField(new JdbcEvent.Field(AUDIT_OBJECT_TYPE, formatValueForColumn(auditlogEvent.getObjectType().name(),256), Types.VARCHAR));
		jdbcEvent.addField(new JdbcEvent.Field(AUDIT_SOURCEMACHINE, formatValueForColumn(auditlogEvent.getSourceMachine(),256), Types.VARCHAR));
		jdbcEvent.addField(new JdbcEvent.Field(AUDIT_STATUS, formatValueForColumn(auditlogEvent.getStatus(),256), Types.VARCHAR));
		jdbcEvent.addField(new JdbcEvent.Field(AUDIT_USER, formatValueForColumn(auditlogEvent.getUser(),256), Types.VARCHAR));
		jdbcEvent.addField(new JdbcEvent.Field(AUDIT_PAYLOAD, formatValueForColumn(auditlogEvent.getPayload(),5000), Types.CLOB));
		// String.valueOf writes a null date as the text "null", while the timestamp field below
		// substitutes the current time instead.
		jdbcEvent.addField(new JdbcEvent.Field(AUDIT_CREATION_DATE, formatValueForColumn(String.valueOf(auditlogEvent.getCreationDate()),256), Types.VARCHAR));
		jdbcEvent.addField(new JdbcEvent.Field(KEY_EVENT_CREATE_TS, formatCreationDate (auditlogEvent.getCreationDate()), Types.TIMESTAMP));
		return jdbcEvent;
	}	

	public Timestamp formatCreationDate(Date creationDate) {
		if (creationDate == null) {
			creationDate = new Date();
		}
		return new Timestamp(creationDate.getTime());
	}
	/**
	 * @return the includeCollectionKey
	 */
	public boolean isIncludeCollectionKey() {
		return includeCollectionKey;
	}

	/**
	 * @param includeCollectionKey the includeCollectionKey to set
	 */
	public void setIncludeCollectionKey(boolean includeCollectionKey) {
		this.includeCollectionKey = includeCollectionKey;
	}	
}
