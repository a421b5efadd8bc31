package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

/**
 * Extension of WmAuditFieldType for error origin
 */
public class ErrorOriginFieldType extends WmAuditFieldType {
	 /**
	  * Column error_Origin, VARCHAR of size 128.
	  */
	 public ErrorOriginFieldType(){
		 super("error_Origin", java.sql.Types.VARCHAR, true, 128);
	 }
}
