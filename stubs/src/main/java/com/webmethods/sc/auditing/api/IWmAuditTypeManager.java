// Stand-in for the maker's shared auditing API (com.webmethods.sc.auditing): the registry of audit field and record
// types.
package com.webmethods.sc.auditing.api;

/**
 * Registry of audit field types and record types, by type name.
 */
public interface IWmAuditTypeManager {

	/**
	 * The field type named className, created through loader on first use.
	 */
	IWmAuditFieldType getAuditFieldType(String className, ClassLoader loader);

	void removeAuditFieldType(String typeName);

	void removeAuditRecordType(String typeName);

	/**
	 * A new record of the registered record type typeName, with one empty field per field type.
	 */
	IWmAuditRecord createAuditRecord(String typeName);
}
