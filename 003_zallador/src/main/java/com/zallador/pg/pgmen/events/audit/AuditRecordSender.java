/*
 * Delivers audit-record events by handing each IWmAuditRecord to the IAuditlogManager bean
 * registered as isAuditlogManager, looked up afresh on every send. onInit and onDestroy only start
 * or shut down the webMethods auditing subsystem when startAdmin is set; otherwise they just log
 * its current state. Every failure inside onSend, including content of the wrong type, is logged
 * and reaches the caller as a PgMenException.
 */
package com.zallador.pg.pgmen.events.audit;

import com.zallador.pg.common.IAuditlogManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.events.IEventSender;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.webmethods.sc.auditing.api.IWmAuditRecord;
import com.webmethods.sc.auditing.api.IWmAuditingAdministrator;
import com.webmethods.sc.auditing.api.WmAuditException;
import com.webmethods.sc.auditing.api.WmAuditingComponent;
import com.webmethods.sc.auditing.api.logger.IWmAuditLogger;

import java.io.Serializable;

/**
 * This class sends audit record in LocalAudit table
 */
public class AuditRecordSender extends EventSender implements IEventSender {
    static final PGLoggingResources LOG_RES = new PGLoggingResources(AuditRecordSender.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);

    /**
     * Controls whether this sender starts and stops the auditing subsystem; it stays false unless
     * setStartAdmin is called, so by default the subsystem is observed but never started or
     * stopped here.
     */
    protected boolean _startAdmin = false;
    /**
     * Empty constructor.
     */
    public AuditRecordSender() {
        // Ties this sender to the LOCALAUDIT destination type, the same type
        // AuditTransactionFormatter passes to its base class.
        setDestinationConfigType(DestinationConfigType.LOCALAUDIT);
    }
    /**
     * @throws Exception
     */
    @Override
    protected void onDestroy() throws Exception {
        LOG_RES.logger().info("0205.0501");
        IWmAuditingAdministrator administrator= WmAuditingComponent.getAdministrator();
        boolean isAuditStarted = administrator.isAuditingStarted();
        // Shuts down only a running subsystem and only when startAdmin is true; the flag logged
        // afterwards is then shutdownAuditing's return value.
        if (isAuditStarted && isStartAdmin()){
            isAuditStarted = administrator.shutdownAuditing();
        }
        LOG_RES.logger().debug("0205.0502",new Object[]{Boolean.valueOf(isAuditStarted)});
    }
    /**
     * @throws Exception
     */
    @Override
    protected void onInit() throws Exception {
        LOG_RES.logger().info("0205.0500");
        IWmAuditingAdministrator administrator= WmAuditingComponent.getAdministrator();
        boolean isAuditStarted = administrator.isAuditingStarted();
        // Starting is skipped when auditing is already running, so a repeated init, or another
        // component having started it first, causes no second start.
        if (!isAuditStarted && isStartAdmin()){
            isAuditStarted = administrator.startAuditing();
        }
        LOG_RES.logger().debug("0205.0502",new Object[]{Boolean.valueOf(isAuditStarted)});
    }
    /**
     * This sender is always active.
     * @return true
     */
    public boolean isActive(){
        return true;
    }

    protected void onSend(Serializable eventContent) throws Exception {
        IWmAuditRecord auditRecord = null;
        IWmAuditLogger logger = null;
        try{
            if ( !( eventContent instanceof IWmAuditRecord)){  //not expected to happen
                // The PgMenException thrown next is caught by the handler below, so the caller
                // receives it wrapped in a further PgMenException rather than this one.
                LOG_RES.logger().error("0205.0503",new Object[]{eventContent.getClass().getName()});
                throw new PgMenException(getBundleName(),"0205.0503",new Object[]{eventContent.getClass().getName()},CLASS_LOADER);
            }
            auditRecord = (IWmAuditRecord)eventContent;
            // The manager is fetched from the bean registry on each call rather than held in a
            // field.
            IAuditlogManager mgr = (IAuditlogManager) BeanConfigUtil.getInstance().getBean("isAuditlogManager");
            mgr.send(auditRecord);
        }catch(Throwable t){
            // Audit API failures get their own message keys and are thrown from inside this
            // branch, so they never reach the generic 0205.0504 handling below.
            if ( t instanceof WmAuditException){
                if ( auditRecord != null  &&  logger != null && logger.failRecord(auditRecord) ){
                    LOG_RES.logger().error("0205.0518",new Object[]{t.getMessage()});
                    throw new PgMenException(getBundleName(),"0205.0518",new Object[]{t.getMessage()},t,CLASS_LOADER);
                }else{
                    LOG_RES.logger().error("0205.0519",new Object[]{t.getMessage()});
                    throw new PgMenException(getBundleName(),"0205.0519",new Object[]{t.getMessage()},t,CLASS_LOADER);
                }
            }
            LOG_RES.logger().error("0205.0504",new Object[]{t.getMessage()},t);
            throw new PgMenException(getBundleName(),"0205.0504",new Object[]{t.getMessage()},t,CLASS_LOADER);
        }
    }

    public void setStartAdmin(boolean startAdmin) {
        this._startAdmin = startAdmin;
    }

    public boolean isStartAdmin() {
        return _startAdmin;
    }

    /**
     * NOT USED
     * @see com.zallador.pg.pgmen.events.IEventSender#send(java.io.Serializable, String)
     */
    public void send(Serializable eventContent, String eventType  ) throws PgMenException {}
}
