package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

/**
 * Extension of WmAuditFieldType for timestamp field type.
 */
public class InsertTimeStampFieldType extends WmAuditFieldType {
	 /**
	  * Column inserttimestamp of SQL type TIMESTAMP with size 32.
	  */
	 public InsertTimeStampFieldType(){
		 super("inserttimestamp", java.sql.Types.TIMESTAMP, true, 32 );
	 }
}
