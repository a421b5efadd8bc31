/*
 * Defines the consumer_ip VARCHAR audit field sized 32; AuditTransactionFormatter crops
 * application IPs to MAX_LEN bytes.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

import java.sql.Types;

/**
 * Extension of WmAuditFieldType for consumer_IP
 */
public class ApplicationIPFieldType extends WmAuditFieldType {
   public static final int MAX_LEN  =  32;
   public ApplicationIPFieldType(){
      super("consumer_ip", Types.VARCHAR, true, MAX_LEN );
   }
}
