/*
 * Holds one row to insert: its event type, target table and an ordered set of column, value and
 * SQL-type fields. It also renders the matching parameterized INSERT statement. Formatters fill it
 * through addField. BatchStatementProcessor prepares the statement from the first event's
 * getSqlClause and binds every event's fields by position, so all events in one batch need the
 * same columns in the same order.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.events.EventType;

import java.io.Serializable;
import java.util.LinkedHashSet;

public class JdbcEvent implements Serializable
{

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(JdbcEvent.class,
			PGLoggingResources.LoggingFacility.MEN_EVENTS);

	protected final String BUNDLE_NAME = LOG_RES.bundleName();

	protected final transient ClassLoader CLASS_LOADER = LOG_RES.loader();

	private static final long serialVersionUID = 1L;

	private EventType eventType; 

	private String tableName; 

	/**
	 * Insertion-ordered and deduplicated by column name (see Field.equals), so the column list and
	 * the parameter order always line up.
	 */
	private LinkedHashSet<Field> fields;

	public JdbcEvent(EventType eventType, String tableName)
	{
		this.eventType = eventType;
		this.tableName = tableName;
		this.fields = new LinkedHashSet<Field>();
	}

	public EventType getEventType()
	{
		return eventType;
	}

	public LinkedHashSet<Field> getFields()
	{
		return fields;
	}

	/**
	 * A null field, or one without a column name, is only logged at debug level; it is still
	 * added.
	 */
	public void addField(Field field)
	{
		if (null == field || null == field.getColumnName())
		{
			LOG_RES.logger().debug("0205.0632");
		}
		this.fields.add(field);
	}

	/**
	 * The format is: <br>
	 * " INSERT INTO TABLE_XXX(COLUMN_1,COLUMN_2,....) VALUES (?,?,...)"<br>
	 * @return the parameterized insert statement
	 */
	public String getSqlClause()
	{
		// Example: fields SESSION_ID and ERROR_DESC on table T give " INSERT INTO
		// T(SESSION_ID,ERROR_DESC) VALUES (?,?)".
		StringBuffer sql = new StringBuffer();
		sql.append(" INSERT INTO ").append(tableName).append(getColumnPhrase()).append(" VALUES ").append(
				getParamPhrase());

		return sql.toString();
	}

	//----------------- private methods ---------------------------

	private String getColumnPhrase()
	{
		StringBuffer column = new StringBuffer();
		column.append("(");
		for (Field field : fields)
		{
			column.append(field.getColumnName());
			column.append(",");
		}

		// Drops the comma left after the last column.
		column.deleteCharAt(column.length() - 1);

		column.append(")");

		return column.toString();
	}

	private String getParamPhrase()
	{
		StringBuffer column = new StringBuffer();
		column.append("(");
		for (int i = 0; i < fields.size(); i++)
		{
			column.append("?,");
		}

		column.deleteCharAt(column.length() - 1);

		column.append(")");

		return column.toString();
	}

	//---------------- Field object ------------------------------
	public static class Field implements Serializable
	{
		private String columnName;

		private Object columnValue;

		private int type;

		public Field(String columnName, Object columnValue, int type)
		{
			this.columnName = columnName;
			this.columnValue = columnValue;
			this.type = type;
		}

		public String getColumnName()
		{
			return columnName;
		}

		public Object getColumnValue()
		{
			return columnValue;
		}

		public int getType()
		{
			return type;
		}
		
		/**
		 * Only the column name counts. Adding a second field for a column already in the set
		 * leaves the first field in place.
		 */
		@Override
		public boolean equals(Object obj)
		{
			return this.columnName.equals(((Field) obj).columnName);
		}
		
		@Override
		public int hashCode()
		{
			// constant, so that equality is decided by the column name alone
			return 0;
		}

		@Override
		public String toString() {
			return "Field [columnName=" + columnName + ", columnValue="
					+ columnValue + ", type=" + type + "]";
		}
	}

}
