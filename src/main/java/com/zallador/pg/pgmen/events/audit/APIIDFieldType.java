package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

import java.sql.Types;

/**
 * Extension of WmAuditFieldType for api id.
 */
public class APIIDFieldType extends WmAuditFieldType {
    /**
     * Column api_id, VARCHAR of size 128; format stores the API id uncropped.
     */
    public APIIDFieldType() {
        super("api_id", Types.VARCHAR, true, 128);
    }
}
