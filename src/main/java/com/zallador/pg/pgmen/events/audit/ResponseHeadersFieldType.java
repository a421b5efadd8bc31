package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

import java.sql.Types;

/**
 * ResponseHeadersFieldType - Provides a custom field type for holding the Response Headers from a Service invocation. 
 *
 */
public class ResponseHeadersFieldType extends WmAuditFieldType {

	public ResponseHeadersFieldType() {
		// Same BLOB type and trailing arguments as the request headers field.
		super("responseHeaders", Types.BLOB, true, 64);
	}

}
