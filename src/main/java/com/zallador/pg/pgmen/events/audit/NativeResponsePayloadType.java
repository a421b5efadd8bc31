/*
 * Declares the nativeResponsePayloadType audit field with SQL type CLOB.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

import java.sql.Types;

	public class NativeResponsePayloadType extends WmAuditFieldType {

		public NativeResponsePayloadType() {
			super("nativeResponsePayloadType", Types.CLOB, true, 64);
		}
	}
