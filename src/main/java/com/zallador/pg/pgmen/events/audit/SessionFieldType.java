/*
 * Describes the session_id audit field as VARCHAR sized 128; format stores session ids uncropped.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

public class SessionFieldType extends WmAuditFieldType {

    public SessionFieldType() {
        super("session_id", java.sql.Types.VARCHAR, true, 128);
    }
    
}
