// Stand-in for the maker's shared auditing API (com.webmethods.sc.auditing): the type of an audit record field
// (its name and the column that holds it).
package com.webmethods.sc.auditing.api;

/**
 * Type of an audit field: type name, column name and JDBC type.
 */
public interface IWmAuditFieldType {

	String getTypeName();

	String getColumnName();

	int getJdbcType();
}
