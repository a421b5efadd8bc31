/*
 * Declares the rootcontextid audit field as a VARCHAR, passing 128 as the last argument.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

import java.sql.Types;

public class RootContextIDFieldType extends WmAuditFieldType {
	public RootContextIDFieldType() {
		super("rootcontextid", Types.VARCHAR, true, 128);
	}
}
