// Stand-in for the maker's shared auditing API (com.webmethods.sc.auditing): an audit record.
package com.webmethods.sc.auditing.api;

import java.io.Serializable;

/**
 * An audit record: its type name and its fields, in the order of its type's field types.
 */
public interface IWmAuditRecord extends Serializable {

	String getTypeName();

	IWmAuditField[] getAuditFields();
}
