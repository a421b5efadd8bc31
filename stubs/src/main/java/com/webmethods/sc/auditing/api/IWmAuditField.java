// Stand-in for the maker's shared auditing API (com.webmethods.sc.auditing): a field of an audit record.
package com.webmethods.sc.auditing.api;

import java.io.Serializable;

/**
 * A field of an audit record: its type name and its value (text, bytes or a number).
 */
public interface IWmAuditField extends Serializable {

	String getTypeName();

	Object getValue();

	void setValue(String value);

	void setValue(byte[] value);

	void setValue(long value);
}
