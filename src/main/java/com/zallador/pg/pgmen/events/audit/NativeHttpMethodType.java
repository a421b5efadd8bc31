/*
 * Defines the nativeHttpMethod VARCHAR audit field sized 20; the formatter stores the method
 * uncropped.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

/**
 * Extension of WmAuditFieldType for nativeHttpMethod
 */
public class NativeHttpMethodType extends WmAuditFieldType {
	 public NativeHttpMethodType(){
		 super("nativeHttpMethod", java.sql.Types.VARCHAR, true, 20);
	 }
}
