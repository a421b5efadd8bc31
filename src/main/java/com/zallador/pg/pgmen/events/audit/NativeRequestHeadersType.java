package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

/**
 * Extension of WmAuditFieldType for Native Request Headers.
 */
public class NativeRequestHeadersType extends WmAuditFieldType {
	 /**
	  * BLOB column, so its value is set as a byte array.
	  */
	 public NativeRequestHeadersType(){
		 super("nativeRequestHeaders", java.sql.Types.BLOB, true, 64);
	 }
}
