package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

/**
 * Extension of WmAuditFieldType for external calls.
 */
public class ExternalCallsType extends WmAuditFieldType {
	 /**
	  * Column externalCalls, declared as a BLOB of size 64.
	  */
	 public ExternalCallsType(){
		 super("externalCalls", java.sql.Types.BLOB, true, 64);
	 }
}
