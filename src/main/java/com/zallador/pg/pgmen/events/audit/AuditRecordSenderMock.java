/*
 * Test double for AuditRecordSender that never touches the auditing subsystem: onInit and
 * onDestroy do nothing, and onSend appends each IWmAuditRecord to a static list instead of logging
 * it.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.IWmAuditRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Concrete implementation for <code>IEventSender</code>.
 */
public class AuditRecordSenderMock extends AuditRecordSender {
    /**
     * Shared by every instance and not cleared here, so records accumulate; the synchronized
     * wrapper locks each add, while iterating needs the list's own lock.
     */
    public static List<IWmAuditRecord> _auditRecords = Collections.synchronizedList(new ArrayList<IWmAuditRecord>());

    @Override
    protected void onInit() throws Exception {
        // Prevent accidental call to super
    }

    @Override
    protected void onDestroy() throws Exception {
        // Prevent accidental call to super
    }

    @Override
    protected void onSend(Serializable eventContent) throws Exception {
        if (eventContent instanceof IWmAuditRecord) {
            IWmAuditRecord auditRecord = (IWmAuditRecord) eventContent;
            _auditRecords.add(auditRecord);
        } else {
            // A payload of another type raises a plain Exception; a null payload gives
            // NullPointerException from getClass.
            throw new Exception("Expected IWmAuditRecord, but received: "
                    + eventContent.getClass().getName());
        }
    }

}
