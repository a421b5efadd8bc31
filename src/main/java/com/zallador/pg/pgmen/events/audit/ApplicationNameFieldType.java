/*
 * Defines the consumer_name VARCHAR audit field sized 128; AuditTransactionFormatter crops
 * application names to MAX_LEN bytes.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

import java.sql.Types;

/**
 * Extension of WmAuditFieldType for consumer_name.
 */
public class ApplicationNameFieldType extends WmAuditFieldType {
	public static final int MAX_LEN = 128;
	public ApplicationNameFieldType(){
		super("consumer_name", Types.VARCHAR, true, MAX_LEN );
	}
}
