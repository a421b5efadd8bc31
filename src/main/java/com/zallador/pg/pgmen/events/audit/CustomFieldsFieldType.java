package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

/**
 * Extension of WmAuditFieldType for custom fields
 */
public class CustomFieldsFieldType extends WmAuditFieldType {
	 /**
	  * BLOB column, so its value is set as a byte array.
	  */
	 public CustomFieldsFieldType(){
		 super("custom_field", java.sql.Types.BLOB, true, 64);
	 }
}
