/*
 * Defines the api_version VARCHAR audit field sized 32; AuditTransactionFormatter crops API
 * versions to MAX_LEN bytes.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

import java.sql.Types;

/**
 * Extension of WmAuditFieldType for service version.
 */
public class APIVersionFieldType extends WmAuditFieldType {
   public static final int MAX_LEN = 32;
   public APIVersionFieldType(){
      super("api_version", Types.VARCHAR, true, MAX_LEN);
   }
}
