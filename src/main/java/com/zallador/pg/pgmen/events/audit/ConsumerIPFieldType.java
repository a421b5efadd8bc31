/*
 * Describes the consumer_ip audit field as VARCHAR sized 32; format crops consumer IPs to MAX_LEN
 * bytes.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

public class ConsumerIPFieldType extends WmAuditFieldType {
    
    public final static int MAX_LEN = 32;
    
    /**
     * Field that stores consumer IP.
     */
    public ConsumerIPFieldType() {
        super("consumer_ip", java.sql.Types.VARCHAR, true, MAX_LEN);
    }
}
