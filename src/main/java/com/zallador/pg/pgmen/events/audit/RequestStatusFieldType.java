/*
 * Describes the status audit field as VARCHAR sized 128; format crops the formatted event status
 * to MAX_LEN bytes.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

public class RequestStatusFieldType extends WmAuditFieldType {
    
    public final static int MAX_LEN = 128;
    
    /**
     * Field that stores status.
     */
    public RequestStatusFieldType() {
        super("status", java.sql.Types.VARCHAR, true, MAX_LEN);
    }
}
