// Stand-in for the maker's shared auditing API (com.webmethods.sc.auditing): base class of the audit record types.
package com.webmethods.sc.auditing.api;

import com.webmethods.sc.auditing.WmAuditTypeManager;

/**
 * An audit record type. Its type name is its class name; the name given (the table or file the
 * records go to) is kept beside it. A new record type registers itself with the type manager, so
 * records of it can be created by its type name.
 */
public class WmAuditRecordType implements IWmAuditRecordType {

	private final String name;
	private final IWmAuditFieldType[] fieldTypes;

	public WmAuditRecordType(String name, IWmAuditFieldType[] fieldTypes) {
		this.name = name;
		this.fieldTypes = fieldTypes == null ? new IWmAuditFieldType[0] : fieldTypes.clone();
		WmAuditTypeManager.getInstance().registerAuditRecordType(this);
	}

	public String getTypeName() {
		return getClass().getName();
	}

	public IWmAuditFieldType[] getFieldTypes() {
		return fieldTypes.clone();
	}

	@Override
	public String toString() {
		return getTypeName() + "[" + name + "]";
	}
}
