package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

/**
 * Extension of WmAuditFieldType for time stamp.
 */
public class AuditTimeStampFieldType extends WmAuditFieldType {
	 /**
	  * Column audittimestamp of SQL type TIMESTAMP with size 32.
	  */
	 public AuditTimeStampFieldType(){
		 super("audittimestamp", java.sql.Types.TIMESTAMP, true, 32 );
	 }
}
