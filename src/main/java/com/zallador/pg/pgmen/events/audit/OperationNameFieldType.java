/*
 * Describes the operation_name audit field as VARCHAR sized 256; format crops operation names to
 * MAX_LEN bytes.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

public class OperationNameFieldType extends WmAuditFieldType {
    
    public final static int MAX_LEN = 256;

    /**
     * Field that stores service operation name.
     */
    public OperationNameFieldType() {
        super("operation_name", java.sql.Types.VARCHAR, true, MAX_LEN);
    }
}
