// Stand-in for the maker's shared auditing API (com.webmethods.sc.auditing): the type of an audit record (its name and
// its field types, in order).
package com.webmethods.sc.auditing.api;

/**
 * Type of an audit record: type name and field types in the order of the record's fields.
 */
public interface IWmAuditRecordType {

	String getTypeName();

	IWmAuditFieldType[] getFieldTypes();
}
