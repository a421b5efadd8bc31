/*
 * Describes the provider_time audit field as INTEGER, passing 32 as its size, with no length
 * constant.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

public class ProviderTimeFieldType extends WmAuditFieldType {
    
    public ProviderTimeFieldType() {
        super("provider_time", java.sql.Types.INTEGER, true, 32);
    }
}
