package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

import java.sql.Types;

/**
 * NativeUrlType - Provides a custom field type for holding the Native URL
 *
 */

public class NativeUrlType extends WmAuditFieldType {
	
	public NativeUrlType() {
		// Named nativeUrl, unlike sibling native fields whose names end in Type.
		super("nativeUrl", Types.CLOB, true, 64);
	}
}
