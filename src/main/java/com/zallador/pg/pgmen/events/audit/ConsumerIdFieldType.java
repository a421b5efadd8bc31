/*
 * Describes the consumer_Id audit field as VARCHAR sized 50; format crops consumer ids to MAX_LEN
 * bytes.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

public class ConsumerIdFieldType extends WmAuditFieldType {
    
    public final static int MAX_LEN = 50;
    
    /**
     * Field that stores consumer ID.
     */
    public ConsumerIdFieldType() {
        super("consumer_Id", java.sql.Types.VARCHAR, true, MAX_LEN);
    }
}
