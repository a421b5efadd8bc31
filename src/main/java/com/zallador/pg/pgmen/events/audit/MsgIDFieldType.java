package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

/**
 * Extension of WmAuditFieldType for Messsage Id
 */
public class MsgIDFieldType extends WmAuditFieldType {
	 /**
	  * Column msgid, VARCHAR of size 128.
	  */
	 public MsgIDFieldType(){
		 super("msgid", java.sql.Types.VARCHAR, true, 128);
	 }
}
