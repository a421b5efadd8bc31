/*
 * Describes the native_endpoint audit field as VARCHAR sized 256; format crops the target endpoint
 * to MAX_LEN bytes.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

public class NativeEndpointFieldType extends WmAuditFieldType {
    
    public final static int MAX_LEN = 256;
    
    /**
     * Field that stores service address.
     */
    public NativeEndpointFieldType() {
        super("native_endpoint", java.sql.Types.VARCHAR, true, MAX_LEN);
    }
}
