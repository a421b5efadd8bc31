/*
 * Describes the partner_id audit field as VARCHAR sized 256; format crops partner ids to MAX_LEN
 * bytes.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

public class PartnerIDFieldType extends WmAuditFieldType {
    
    public final static int MAX_LEN = 256;
    
    /**
     * Field that stores partner ID.
     */
    public PartnerIDFieldType() {
        super("partner_id", java.sql.Types.VARCHAR, true, MAX_LEN);
    }
}
