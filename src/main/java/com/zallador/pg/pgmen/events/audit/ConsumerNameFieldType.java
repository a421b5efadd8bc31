/*
 * Describes the consumer_name audit field as VARCHAR sized 128; format crops consumer names to
 * MAX_LEN bytes.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

public class ConsumerNameFieldType extends WmAuditFieldType {
    
    public final static int MAX_LEN = 128;
    
    /**
     * Field that stores consumer app name.
     */
    public ConsumerNameFieldType() {
        super("consumer_name", java.sql.Types.VARCHAR, true, MAX_LEN);
    }
}
