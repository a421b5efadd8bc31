/*
 * Delivers audit records to the server's built-in auditing framework, as the sender for the local
 * audit destination. onInit and onDestroy start or stop the audit subsystem only when startAdmin
 * is set; otherwise they just log its state. onSend checks that the payload is an IWmAuditRecord
 * and maps the record's type name to a registered logger name. It hands the record to that logger
 * only if the logger's configuration exists and is enabled, after setting the logger's context
 * stack to one fresh UUID. Every failure inside onSend leaves as a PgMenException.
 */
package com.zallador.pg.pgmen.events.audit;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.events.IEventSender;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.util.IUuidStringGenerator;
import com.zallador.pg.pgmen.util.JavaUuidStringGenerator;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.auditing.api.IWmAuditField;
import com.webmethods.sc.auditing.api.IWmAuditRecord;
import com.webmethods.sc.auditing.api.WmAuditException;
import com.webmethods.sc.auditing.api.WmAuditingComponent;
import com.webmethods.sc.auditing.api.logger.IWmAuditLogger;
import com.wm.app.audit.impl.AuditLoggerDefaultConfig;
import com.wm.app.audit.impl.AuditLoggerRegistrar;
import com.wm.app.b2b.server.audit.config.AuditConfigurator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

/**
 * Concrete implementation for <code>IEventSender</code> that sends auditing events to the built-in
 * IS auditing framework. Event payloads must be com.webmethods.sc.auditing.api.IWmAuditRecord.
 */
public class AuditRecordSender extends EventSender implements IEventSender {
    static final PGLoggingResources LOG_RES = new PGLoggingResources(AuditRecordSender.class,
            PGLoggingResources.LoggingFacility.MEN_EVENTS);
    /**
     * Resolved on first use by getUuidGenerator; being transient, it is not serialized and comes
     * back null after deserialization, so it is looked up again.
     */
    private transient IUuidStringGenerator idGen = null;
    /**
     * While false, the default, onInit and onDestroy never start or stop auditing; it has to be
     * set before onInit runs to matter there.
     */
    protected boolean _startAdmin = false;
    
    /**
     * Marks this sender as serving the local-audit destination type, the same type
     * AuditTransactionFormatter passes to its base class.
     */
    public AuditRecordSender() {
        setDestinationConfigType(DestinationConfigType.LOCALAUDIT);
    }
    
    /**
     * Shuts auditing down only if it is running and startAdmin is set; the logged flag is then
     * shutdownAuditing's result, otherwise the state read first.
     */
    @Override
    protected void onDestroy() throws Exception {
        LOG_RES.logger().info("0205.0501");
        boolean isAuditStarted =
                WmAuditingComponent.getAdministrator().isAuditingStarted();
        if (isAuditStarted && this.isStartAdmin())
            isAuditStarted = WmAuditingComponent.getAdministrator().shutdownAuditing();
        LOG_RES.logger().debug("0205.0502", new Object[] {Boolean.valueOf(isAuditStarted)});      
    }

    /**
     * Starts auditing only if it is not yet running and startAdmin is set; the debug line shows
     * startAuditing's result, or the unchanged state when nothing was started.
     */
    @Override
    protected void onInit() throws Exception {
        LOG_RES.logger().info("0205.0500");
        boolean isAuditStarted = WmAuditingComponent.getAdministrator().isAuditingStarted();
        if (!isAuditStarted && this.isStartAdmin())
            isAuditStarted = WmAuditingComponent.getAdministrator().startAuditing();
        LOG_RES.logger().debug("0205.0502", new Object[] {Boolean.valueOf(isAuditStarted)});
    }

    /**
     * Nothing is written and no error is raised when no logger config exists for the record's
     * type, which only gets a debug line, or when that config is disabled.
     */
    @Override
    protected void onSend(Serializable eventContent) throws Exception {
        IWmAuditRecord auditRecord = null;
        IWmAuditLogger logger = null;
        try {
            // A null payload also fails this test; getClass then throws NullPointerException,
            // which the catch below wraps under 0205.0504.
            if (!(eventContent instanceof IWmAuditRecord)) {
                LOG_RES.logger().error("0205.0503", new Object[] {eventContent.getClass().getName()});
                throw new PgMenException(BUNDLE_NAME, "0205.0503",
                        new Object[] {eventContent.getClass().getName()}, CLASS_LOADER);
            }
            
            auditRecord = (IWmAuditRecord)eventContent;
            
            // Determine logger from audit record's type name
            String recordType = auditRecord.getTypeName();
            // Records built by AuditTransactionFormatter.format carry the canonical class name of
            // TransactionAuditRecordType, the key under which its onInit registered a logger, so
            // this lookup yields that logger's name.
            String loggerName = AuditLoggerRegistrar.getLoggerName(recordType);
            AuditLoggerDefaultConfig cfg = AuditConfigurator.instance().getAuditLogger(loggerName);
            if (cfg == null) {
                LOG_RES.logger().debug("0205.0515", new Object[] {loggerName});
            } else if (cfg.isEnabled()) {
                logger = WmAuditingComponent.getLoggerProvider().getAuditLogger(loggerName);
                // Each record is written under a one-element context stack holding a newly
                // generated UUID.
                logger.setContextStack(this.createUuidArray(1));

                // The field dump is built only when trace logging is on, so normal runs skip the
                // per-field work.
                if (LOG_RES.logger().isTraceEnabled()) {
                    IWmAuditField[] fields = auditRecord.getAuditFields();
                    HashMap<String, String> fieldMap = new HashMap<String, String>();
                    for (IWmAuditField field : fields) {
                        String valStr = null;
                        Object val = field.getValue();
                        if (val == null) {
                            valStr = "";
                        } else if (val instanceof byte[]) {
                            valStr = "byte[] not shown";
                        } else {
                            valStr = val.toString();
                        }
                        // Keys are field type names, so a repeated name keeps only its last value.
                        fieldMap.put(field.getTypeName(), valStr);
                    }
                    LOG_RES.logger().trace("0205.0506", new Object[] {recordType, loggerName, fieldMap});
                }

                logger.logRecord(auditRecord);
            }
        } catch (Throwable t) {
            // Framework errors get their own keys: 0205.0518 when a logger was obtained and
            // failRecord on this record returns true, otherwise 0205.0519, which also covers
            // errors raised before the logger existed.
            if (t instanceof WmAuditException) {
                if (auditRecord != null && logger != null && logger.failRecord(auditRecord)) {
                    LOG_RES.logger().error("0205.0518", new Object[] {t.getMessage()});
                    throw new PgMenException(BUNDLE_NAME, "0205.0518",
                            new Object[] {t.getMessage()}, t, CLASS_LOADER);
                } else {
                    LOG_RES.logger().error("0205.0519", new Object[] {t.getMessage()});
                    throw new PgMenException(BUNDLE_NAME, "0205.0519",
                            new Object[] {t.getMessage()}, t, CLASS_LOADER);
                }
            } else {
                // Any other throwable, such as the NullPointerException from a null payload, is
                // logged with its stack trace and wrapped under 0205.0504.
                LOG_RES.logger().error("0205.0504", new Object[] {t.getMessage()}, t);
                throw new PgMenException(BUNDLE_NAME, "0205.0504",
                        new Object[] {t.getMessage()}, t, CLASS_LOADER);
            }
        }
    }
    
    public void setStartAdmin(boolean startAdmin) {
        this._startAdmin = startAdmin;
    }
    
    public boolean isStartAdmin() {
        return this._startAdmin;
    }
    
    /**
     * Returns inCount UUIDs parsed from generator strings; zero gives an empty array, and a string
     * not in UUID form makes UUID.fromString throw IllegalArgumentException.
     */
    public UUID[] createUuidArray(int inCount) {
        UUID[] returnArray = new UUID[inCount];
        IUuidStringGenerator generator = this.getUuidGenerator();
        String uuidString = null;
        
        for (int ndx=0; ndx<inCount; ndx++){
            uuidString = generator.generate();
            returnArray[ndx] = UUID.fromString(uuidString);
        }
        
        return returnArray;
    }
    
    /**
     * Looks the UuidGenerator bean up once and caches it; a missing bean is logged and replaced by
     * JavaUuidStringGenerator, so a returned generator is never null.
     */
    private IUuidStringGenerator getUuidGenerator() {
        if (idGen == null) {
            String beanName = "UuidGenerator";
            this.idGen = (IUuidStringGenerator)ConfigUtil.getInstance().getBean(beanName);
            if (this.idGen == null) {
                LOG_RES.logger().error("0201.0046", new Object[] {beanName});
                this.idGen = new JavaUuidStringGenerator();
            }
        }
        assert idGen != null;
        return this.idGen;
    }

}
