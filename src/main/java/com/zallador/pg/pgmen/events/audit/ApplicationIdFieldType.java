/*
 * Defines the consumer_Id VARCHAR audit field sized 50; AuditTransactionFormatter crops
 * application IDs to MAX_LEN bytes.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

import java.sql.Types;

/**
 * Extension of WmAuditFieldType for service requester identity.
 */
public class ApplicationIdFieldType extends WmAuditFieldType {
	public static final int MAX_LEN = 50;
	public ApplicationIdFieldType(){
		super("consumer_Id", Types.VARCHAR, true, MAX_LEN );
	}
}
