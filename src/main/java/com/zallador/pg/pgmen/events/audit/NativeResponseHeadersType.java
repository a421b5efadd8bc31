package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

import java.sql.Types;

/**
 * NativeResponseHeadersType - Provides a custom field type for holding the Native Response Headers
 *
 */
public class NativeResponseHeadersType extends WmAuditFieldType {

	public NativeResponseHeadersType() {
		// Declared as a BLOB field named nativeResponseHeadersType.
		super("nativeResponseHeadersType", Types.BLOB, true, 64);
	}
}
