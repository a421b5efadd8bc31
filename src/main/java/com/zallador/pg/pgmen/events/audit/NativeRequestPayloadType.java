/*
 * Defines the nativeRequestPayload audit field as a CLOB of size 64, created with the flag set to
 * true.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

/**
 * Extension of WmAuditFieldType for Native Payload.
 */
public class NativeRequestPayloadType extends WmAuditFieldType {
	 public NativeRequestPayloadType(){
		 super("nativeRequestPayload", java.sql.Types.CLOB, true, 64);
	 }
}
