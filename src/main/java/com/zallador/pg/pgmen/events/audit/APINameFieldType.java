/*
 * Defines the api_name VARCHAR audit field sized 256; AuditTransactionFormatter crops API names to
 * MAX_LEN bytes.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

import java.sql.Types;

/**
 * Extension of WmAuditFieldType for service name.
 */
public class APINameFieldType extends WmAuditFieldType {
   public static final int MAX_LEN = 256;
   public APINameFieldType(){
      super("api_name", Types.VARCHAR, false, MAX_LEN);
   }
}
