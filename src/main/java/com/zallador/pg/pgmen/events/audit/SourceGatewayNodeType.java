/*
 * Declares the sourceGatewayNode audit field, a VARCHAR, which is entry 30 of the transaction
 * record's fields.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

import java.sql.Types;

public class SourceGatewayNodeType extends WmAuditFieldType {
	
	public SourceGatewayNodeType() {
		super("sourceGatewayNode", Types.VARCHAR, true, 256);
	}
}
