/*
 * Holds one database row to insert: its event type, its target table and an ordered set of column
 * fields. getSqlClause turns these into a parameterised INSERT. The column list and the '?'
 * placeholders come from the same set, so their counts match, and the values can be bound by
 * iterating getFields in that same order.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.EventType;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class JdbcEvent implements Serializable
{
  protected static final PGLoggingResources LOG_RES = 
        new PGLoggingResources(JdbcEvent.class,
                               ILoggerProvider.LoggingFacility.MEN_EVENTS);
  
  private static final long  serialVersionUID = 1L;

  private EventType          eventType;
  private String             tableName;
  /**
   * Kept in insertion order. Field equality is by column name only, so adding a second field for a
   * column already present leaves the first field in place.
   */
  private LinkedHashSet<Field> fields;

  public JdbcEvent(EventType eventType, String tableName)
  {
    this.eventType = eventType;
    this.tableName = tableName;
    fields = new LinkedHashSet<Field>();
  }

  public EventType getEventType()
  {
    return eventType;
  }

  public LinkedHashSet<Field> getFields()
  {
    return fields;
  }

  protected String getBundleName()
  {
     return LOG_RES.bundleName();
  }

  public void addField(Field field)
  {
    // A null field or null column name is only logged at debug level; the field is still added.
    if (field == null || field.getColumnName() == null)
    {
      LOG_RES.logger().debug("0205.0632");
    }
    
    fields.add(field);
  }

  public String getSqlClause()
  {
    StringBuilder sql = new StringBuilder();
    // For fields A and B in table T this gives " INSERT INTO T(A,B) VALUES (?,?)".
    sql.append(" INSERT INTO ").append(tableName).append(getColumnPhrase());
    sql.append(" VALUES ").append(getParamPhrase());
    return sql.toString();
  }

  private String getColumnPhrase()
  {
    StringBuilder column = new StringBuilder();
    column.append("(");

    Iterator<Field> itr = fields.iterator();
    Field field = null;

    while (itr.hasNext())
    {
      field = itr.next();
      column.append(field.getColumnName());
      column.append(",");
    }

    // Drops the trailing comma left by the loop.
    column.deleteCharAt(column.length() - 1);
    column.append(")");
    return column.toString();
  }

  private String getParamPhrase()
  {
    StringBuilder column = new StringBuilder();
    column.append("(");

    for (int i = 0; i < fields.size(); i++)
    {
      column.append("?,");
    }

    column.deleteCharAt(column.length() - 1);
    column.append(")");
    return column.toString();
  }

  /**
   * One column of the row: its name, the value to bind and its java.sql.Types code.
   */
  public static class Field implements Serializable
  {
    private String columnName;
    private Object columnValue;
    private int    type;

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

    @Override
    public boolean equals(Object obj)
    {
      if (obj instanceof Field)
      {
        Field that = (Field) obj;
        // Only the column name decides equality; the value and type are ignored.
        return this.columnName.equals(that.columnName);
      }

      return false;
    }

    @Override
    public int hashCode()
    {
      // A constant hash stays consistent with the name-based equals.
      return 0;
    }

    @Override
    public String toString()
    {
      return "Field [columnName=" + columnName + ", columnValue="
            + columnValue + ", type=" + type + "]";
    }
  }
}
