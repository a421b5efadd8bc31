package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

import java.sql.Types;

/**
 * RequestHeadersFieldType - Provides a custom field type for holding the Request Headers from a client request. 
 *
 */
public class RequestHeadersFieldType extends WmAuditFieldType {

	public RequestHeadersFieldType() {
		// Headers are declared BLOB, like response headers and query parameters.
		super("requestHeaders", Types.BLOB, true, 64);
	}

}
