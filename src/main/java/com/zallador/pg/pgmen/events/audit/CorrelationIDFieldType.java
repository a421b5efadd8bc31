package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

/**
 * Extension of WmAuditFieldType for correlation id
 */
public class CorrelationIDFieldType extends WmAuditFieldType {
	 /**
	  * Column correlationID, VARCHAR of size 128.
	  */
	 public CorrelationIDFieldType(){
		 super("correlationID", java.sql.Types.VARCHAR, true, 128);
	 }
}
