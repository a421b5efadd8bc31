/*
 * Describes the request audit field as a BLOB, passing 64 as its size argument.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

public class RequestFieldType extends WmAuditFieldType {
    
    public RequestFieldType() {
        super("request", java.sql.Types.BLOB, true, 64);
    }

}
