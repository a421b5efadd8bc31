/*
 * Defines the contract for reading audit data back, plus a factory that picks the implementation
 * from the auditing configuration. create checks that the named audit logger exists, reads
 * AuditConfig.xml and finds that logger's destination. It returns a JDBC reader only when the
 * destination is a data source. The formatter bean given to create is kept as _auditConfig and
 * supplies the table name, JDBC URI and record type that subclasses query.
 */
package com.zallador.pg.pgmen.events.audit.reader;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.audit.BaseAuditFormatter;
import com.webmethods.sc.auditing.api.WmAuditingComponent;
import com.webmethods.sc.auditing.api.config.IWmAuditingConfig;
import com.webmethods.sc.auditing.api.config.IWmDestinationConfig;
import com.webmethods.sc.auditing.api.config.IWmLoggerConfig;
import com.webmethods.sc.auditing.api.config.IWmQueueConfig;
import com.webmethods.sc.auditing.api.logger.IWmAuditLogger;
import com.wm.data.IData;

import java.util.Date;
import java.util.List;

abstract class AuditReader {
    static final PGLoggingResources LOG_RES = new PGLoggingResources(AuditJdbcReader.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    protected BaseAuditFormatter _auditConfig = null;

    /**
     * Keys under which read adds the audit timestamp, insert timestamp and server id to each
     * entry, alongside the field column keys.
     */
    protected static final String AUDIT_TS_FIELD = "AuditTimestamp";
    protected static final String INSERT_TS_FIELD = "InsertTimestamp";
    protected static final String SERVERID_FIELD = "ServerId";

    public AuditReader(BaseAuditFormatter auditConfig) {
        _auditConfig = auditConfig;
    }

    abstract List<IData> read(int numEntries, boolean reverse, Date startDate, Date endDate) throws PgMenException;
    abstract IData readField(String pkName, String rowId, String colName, int jdbcType, String charset) throws PgMenException;
    abstract void close();

    static AuditReader create(BaseAuditFormatter auditBean) throws Exception {
        AuditReader auditReader = null;
        String loggerName = auditBean.getLoggerName();
        IWmAuditLogger logger = WmAuditingComponent.getLoggerProvider().getAuditLogger(loggerName);
        if (logger == null) {
            LOG_RES.logger().error("0205.0510", new Object[] {loggerName});
            throw new PgMenException("0205.0510", new Object[] {loggerName}, LOG_RES.getClass().getClassLoader());
        }


        // The logger's existence is checked through the logger provider first; the configuration
        // file is then consulted only to locate that logger's destination.
        IWmAuditingConfig auditConfig = WmAuditingComponent.getConfigurator().readAuditingConfig("AuditConfig.xml");


        // resolve the logger's destination, either directly or through its queue
        IWmLoggerConfig[] auditLoggers = auditConfig.getLoggers();
        int sz = auditLoggers==null?0:auditLoggers.length;
        IWmLoggerConfig lcfg = null;
        String destName = null;
        String queueName = null;
        IWmQueueConfig[] queues = null;
        IWmDestinationConfig[] destinations = null;
        IWmDestinationConfig destCfg = null;
        // Only the first logger whose name matches is examined, since the trailing break leaves
        // the loop after it whether or not a destination was found. An empty destination falls
        // back to the destination of the queue matched by name.
        for(int i = 0; i < sz; i++) {
            if ( loggerName.equals(auditLoggers[i].getName()) == false ) continue;
            lcfg = auditLoggers[i];
            destName = lcfg.getDestination();
            if (destName == null || destName.length()<=0){
                queueName = lcfg.getQueue();
                queues = auditConfig.getQueues();
                if (queues != null){
                    for (IWmQueueConfig q : queues){
                        if (q.getName().equals(queueName)){
                            destName = q.getDestination();
                            break;
                        }
                    }
                }
            }
            if (destName != null && destName.length() > 0) {
                destinations = auditConfig.getDestinations();
                if (destinations != null) {
                    for(IWmDestinationConfig d : destinations) {
                        if ( d.getName().equals(destName)){
                            destCfg = d;
                            break;
                        }
                    }
                }
            }
            break;
        }
        // Fails with 0205.0511 when no logger matches, when its queue or destination cannot be
        // found, or when no destination name results.
        if ( destCfg == null ) {
            LOG_RES.logger().error("0205.0511", new Object[] {loggerName});
            throw new PgMenException("0205.0511", new Object[] {loggerName}, LOG_RES.getClass().getClassLoader());
        }

        // Data source destinations are the only kind supported; any other kind fails with
        // 0205.0512.
        if ( destCfg.isDataSource() ) {
            auditReader = new AuditJdbcReader(auditBean);
        } else {
            LOG_RES.logger().error("0205.0512", new Object[] {loggerName});
            throw new PgMenException("0205.0512", new Object[] {loggerName}, LOG_RES.getClass().getClassLoader());
        }
        return auditReader;
    }
}
