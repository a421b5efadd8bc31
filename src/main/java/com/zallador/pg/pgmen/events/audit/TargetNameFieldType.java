/*
 * Describes the target_name audit field as VARCHAR sized 32; format crops the gateway's target
 * name to MAX_LEN bytes.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

public class TargetNameFieldType extends WmAuditFieldType {
    
    public final static int MAX_LEN = 32;
    
    /**
     * Field that stores target name.
     */
    public TargetNameFieldType() {
        super("target_name", java.sql.Types.VARCHAR, true, MAX_LEN);
    }
}
