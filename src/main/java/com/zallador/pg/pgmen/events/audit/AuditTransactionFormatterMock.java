package com.zallador.pg.pgmen.events.audit;

/**
 * Concrete implementation for <code>IEventFormatter</code> for audit events.
 */
public class AuditTransactionFormatterMock extends AuditTransactionFormatter {
    
    /**
     * No-ops, so tests never register or unregister loggers with the auditing subsystem.
     */
    @Override
    protected void onInit() throws Exception {
        // Prevent accidental super call
    }

    @Override
    protected void onDestroy() throws Exception {
        // Prevent accidental super call
    }
}
