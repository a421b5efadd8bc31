// Stand-in for the maker's shared auditing API (com.webmethods.sc.auditing): base class of the audit field types.
package com.webmethods.sc.auditing.api;

/**
 * An audit field type; its type name is its class name.
 */
public class WmAuditFieldType implements IWmAuditFieldType {

	private final String columnName;
	private final int jdbcType;
	private final boolean nullable;
	private final int size;

	public WmAuditFieldType(String columnName, int jdbcType, boolean nullable, int size) {
		this.columnName = columnName;
		this.jdbcType = jdbcType;
		this.nullable = nullable;
		this.size = size;
	}

	public String getTypeName() {
		return getClass().getName();
	}

	public String getColumnName() {
		return columnName;
	}

	public int getJdbcType() {
		return jdbcType;
	}

	@Override
	public String toString() {
		return getTypeName() + "[" + columnName + ", " + jdbcType + ", " + size + (nullable ? ", null" : ", not null") + "]";
	}
}
