package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

import java.sql.Types;

/**
 * QueryParametersFieldType - Provides a custom field type for holding the Query Parameters from a Service request. 
 *
 */
public class QueryParametersFieldType extends WmAuditFieldType {
	public QueryParametersFieldType() {
		// Query parameters use BLOB, while the native URL field uses CLOB.
		super("queryParameters", Types.BLOB, true, 64);
	}
}
