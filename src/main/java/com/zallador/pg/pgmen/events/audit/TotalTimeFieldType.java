/*
 * Defines the total_time audit column as a nullable JDBC INTEGER field of size 32, placed at index
 * 9 of the transaction record.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

import java.sql.Types;

public class TotalTimeFieldType extends WmAuditFieldType{

    public TotalTimeFieldType() {
            super("total_time",
                    Types.INTEGER, // JDBC type
                    true,  // nullable
                    32); // size
        }

}
