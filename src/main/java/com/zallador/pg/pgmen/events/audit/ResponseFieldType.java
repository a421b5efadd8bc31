/*
 * Describes the response audit field as a BLOB, passing 64 as its size argument.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

public class ResponseFieldType extends WmAuditFieldType {

    public ResponseFieldType() {
        super("response", java.sql.Types.BLOB, true, 64);
    }

}
