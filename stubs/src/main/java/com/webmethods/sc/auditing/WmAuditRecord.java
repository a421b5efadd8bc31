// Stand-in for the maker's shared auditing API (com.webmethods.sc.auditing): an audit record and its fields.
package com.webmethods.sc.auditing;

import java.nio.charset.StandardCharsets;

import com.webmethods.sc.auditing.api.IWmAuditField;
import com.webmethods.sc.auditing.api.IWmAuditRecord;

/**
 * An audit record holding its fields.
 */
class WmAuditRecord implements IWmAuditRecord {

	private static final long serialVersionUID = 1L;

	private final String typeName;
	private final Field[] fields;

	WmAuditRecord(String typeName, Field[] fields) {
		this.typeName = typeName;
		this.fields = fields;
	}

	public String getTypeName() {
		return typeName;
	}

	public IWmAuditField[] getAuditFields() {
		return fields;
	}

	/**
	 * The record as {@code <type> column=value, ...}; byte values as UTF-8 text.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(typeName);
		for (int i = 0; i < fields.length; i++) {
			Object v = fields[i].getValue();
			sb.append(i == 0 ? " " : ", ").append(fields[i].columnName).append('=')
					.append(v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v);
		}
		return sb.toString();
	}

	/**
	 * A field of a record: its type name, its column and its value.
	 */
	static class Field implements IWmAuditField {

		private static final long serialVersionUID = 1L;

		private final String typeName;
		private final String columnName;
		private Object value;

		Field(String typeName, String columnName) {
			this.typeName = typeName;
			this.columnName = columnName;
		}

		public String getTypeName() {
			return typeName;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public void setValue(byte[] value) {
			this.value = value;
		}

		public void setValue(long value) {
			this.value = Long.valueOf(value);
		}
	}
}
