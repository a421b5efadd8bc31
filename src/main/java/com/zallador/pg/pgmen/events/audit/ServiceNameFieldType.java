/*
 * Describes the service_name audit field as VARCHAR sized 256, the only field type here passing
 * false as third argument.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

public class ServiceNameFieldType extends WmAuditFieldType {
    
    public final static int MAX_LEN = 256;
    
    /**
     * Field that stores service name.
     */
    public ServiceNameFieldType() {
        super("service_name", java.sql.Types.VARCHAR, false, MAX_LEN);
    }
}
