/*
 * Describes the service_version audit field as VARCHAR sized 32; format crops service versions to
 * MAX_LEN bytes.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

public class ServiceVersionFieldType extends WmAuditFieldType {

    public final static int MAX_LEN = 32;
    
    /**
     * Field that stores service version.
     */
    public ServiceVersionFieldType() {
        super("service_version", java.sql.Types.VARCHAR, true, MAX_LEN);
    }
    
}
