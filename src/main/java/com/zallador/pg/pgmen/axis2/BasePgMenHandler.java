package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.config.PGService;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.exceptions.PolicyViolationException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.FaultCriteriaAll;
import com.zallador.pg.mediators.FaultCriteriaAnyMediator;
import com.zallador.pg.mediators.PGDynamicFaultMediator;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.ModuleUtils;

import java.util.Iterator;
import java.util.List;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.HandlerDescription;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.synapse.Mediator;
import org.apache.synapse.mediators.base.SequenceMediator;

/**
 * Shared helpers for the policy engine's Axis2 handlers: fault mediator lookup, service details
 * from the message context, and recording faults on the service invoke event.
 */
public abstract class BasePgMenHandler extends AbstractHandler {


    /**
     * Bundle Application Resources
     */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
            BasePgMenHandler.class, PGLoggingResources.LoggingFacility.MEN_RUNTIME);
    
    /**
     * Uuid Generator
     */
    
    protected static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
    
    
    /**
     * Bundle name
     */
    protected static final String BUNDLE_NAME = LOG_RES.bundleName();
    
    
    /**
     * Class loader
     */
    protected static final ClassLoader CLASS_LOADER = LOG_RES.loader();
    
    /*
     * this property is used to keep the callback handler request name for HTTP Response Code dispatch, 
     * set if transport is http/https.
     */
    protected static final String CALLBACK_CONTEXT_ID = "HTTP_RESPONSE_CODE_CALLBACK";
    
    
    /**
     * Policy violation detector 
     */
    protected PolicyViolationDetector pViolationDetector;
    
    
    /**
     * Debug enabled
     */
    Boolean isDebugEnabled = LOG_RES.logger().isDebugEnabled();
    
    /**
     * Initialise
     */
    @Override
    public void init(HandlerDescription handlerdesc)
    {
        super.init(handlerdesc);
        // A null description is accepted; only the debug log is skipped.
        if(handlerdesc != null) {
            LOG_RES.logger().debug("0201.0050", 
                    new Object[]{handlerdesc.getName(), handlerdesc.getRules().getPhaseName()});
        }
    }
    
    @Override
    public void flowComplete(MessageContext msgContext)
    {
        // When the policy engine module is not engaged, nothing runs, not even the base class
        // flowComplete.
        if(isModuleEngaged(msgContext))
        {
            super.flowComplete(msgContext);
            populatePolicyViolationException(msgContext);
        }
    }
    
    /**
     * Populates the policy violation exception wrapper, if any reason is set in message context.
     * @param msgContext message context to populate PVE to 
     */
    protected void populatePolicyViolationException(MessageContext msgContext) 
    {
        Exception faultReason = msgContext.getFailureReason();
        if(faultReason != null) {
            Exception tempFault = faultReason;
            // The detector is fetched lazily; if it is still null, the original failure reason is
            // recorded unchanged.
            this.refreshPvDetector();
            if (pViolationDetector == null) {
                LOG_RES.logger().warn("0201.0034", pgUgen.getCorrelationIDFromMsgCntx(msgContext));
            }
            else {
                PolicyViolationException pve = pViolationDetector.getPolicyViolationException(msgContext, faultReason);
                if (pve != null) {
                    tempFault = pve;
                    LOG_RES.logger().debug("0201.0051", pgUgen.getCorrelationIDFromMsgCntx(msgContext));
                }
            }
            // Reuses the current event if one exists, so the fault lands on the same event as the
            // rest of the invocation.
            ServiceInvokeEvent event = PGService.getCurrentServiceInvokeEvent();
            if (event == null) {
                event = initServiceInvokeEvent(msgContext);
            }
            // The event is not changed if it is already marked as a processing or service fault.
            this.updateFaultInfo(event, msgContext, tempFault);
        }
    }
    

    /**
     * This method invoked when a service invocation fault occurs
     * This will look for the Fault Mediator (PGDynamicFaultMediator) 
     * in the fault sequence of a particular service
     * and will call makeFaultFromAxis2 method on the fault Mediator
     * @param msgContext
     */
    protected void processServiceFault(MessageContext msgContext){
        AxisService as = msgContext.getAxisService();
        // Without an Axis2 service, or a matching service in the service manager, no fault is
        // built.
        if (as != null) {
                String serviceName = as.getName();
                Service pgService = getServiceManager().get(serviceName);
                if (pgService != null) {
                    PGDynamicFaultMediator faultMediator = findFaultMediator(pgService.getTargetInLineFaultSequence());
                    
                    if(faultMediator != null){
                       faultMediator.makeFaultFromAxis2(msgContext);
                    }
                    
                }
        }
    }
    
    /**
     * Recursive method to visit a list of elements in a fault sequence to 
     * find the PGDynamicFaultMediator Mediator
     * @param mediator
     * @return the PGDynamicFaultMediator Mediator
     */
    protected PGDynamicFaultMediator findFaultMediator(Mediator mediator){
        PGDynamicFaultMediator faultMed = null;
        if(mediator != null){
            if(mediator instanceof PGDynamicFaultMediator){
                return (PGDynamicFaultMediator)mediator;
            }
            else if(mediator instanceof FaultCriteriaAnyMediator) {
                return findPGDynamicFaultMediator((FaultCriteriaAnyMediator)mediator);
            }
            else if(mediator instanceof SequenceMediator){
                SequenceMediator seqMed = (SequenceMediator)mediator;
                List medList = seqMed.getList();
                if(medList != null && medList.size() > 0){
                    // Depth-first search that stops at the first match; every list element is cast
                    // to Mediator.
                    for (Iterator medIt = medList.iterator(); medIt.hasNext() && faultMed == null ; ) {
                        Object nxtVl = medIt.next();
                        faultMed = findFaultMediator((Mediator)nxtVl); 
                    }
                }
            }
        }
        
        return faultMed;
    }
    
    /**
     * Finds the first PGDynamicFaultMediator among the mediators of the fault criteria.
     * @param mediator fault criteria mediator
     * @return the fault mediator or null
     */
    private PGDynamicFaultMediator findPGDynamicFaultMediator(FaultCriteriaAnyMediator mediator) {
        // Only the direct children of each FaultCriteriaAll are checked, not nested sequences; the
        // first match wins.
        List<FaultCriteriaAll> faultCriterialAllList = mediator.getFaultCriterialAllList();
        for (FaultCriteriaAll faultCriteriaAll : faultCriterialAllList) {
            List<Mediator> mediators = faultCriteriaAll.getMediators();
            for (Mediator childMed : mediators) {
                if(childMed instanceof PGDynamicFaultMediator) {
                    return (PGDynamicFaultMediator)childMed;
                }
            }
        }
        return null;
    }

    /**
     * This method invoked during fault handling.
     * Reset the Fault handler for a service so that not to 
     * conflict with another thread processing the same service 
     * @param msgCtx
     */
    protected void resetFaultHandler(MessageContext msgCtx){
        AxisService as = msgCtx.getAxisService();
        if (as != null) {
                String serviceName = as.getName();
                Service pgService = getServiceManager().get(serviceName);
                if (pgService != null) {
                    PGDynamicFaultMediator faultMediator = findFaultMediator(pgService.getTargetInLineFaultSequence());
                    
                    if(faultMediator != null){
                       // Looks up the same mediator as processServiceFault, so both act on one
                       // shared instance per service.
                       faultMediator.resetForNextThread();
                    }
                    
                }
        }
    }

    /**
     * Determines if the policy engine module is engaged for the current message context.
     * 
     * @param msgCtx
     *                Current {@link MessageContext}
     * @return true if the module is engaged and false if not
     */
    boolean isModuleEngaged(MessageContext msgCtx) {
        return msgCtx.isEngaged(ModuleUtils.getPolicyEngineModuleName());
    }

    /**
     * Retrieves Service key information from message context using axis2 parameter.
     * 
     * @param msgCtx message context
     * @return service key value
     */
    String getServiceKey(MessageContext msgCtx) {
        String serviceKey = null;
        AxisService as = msgCtx.getAxisService();
        Parameter p = null;

        // Returns null both when there is no Axis2 service and when the service has no
        // "cs_service_key" parameter.
        if (as == null) {
            LOG_RES.logger().error("0201.0018", new Object[0]); //$NON-NLS-1$
        } else {
            p = as.getParameter("cs_service_key");
            if (p != null) {
                serviceKey = (String)p.getValue();
            }
        }
        return serviceKey;
    }

    /**
     * Object Name for the service being executed in current message context.
     * 
     * @param msgCtx message context
     * @return object name
     */
    protected String getServiceDisplayName(MessageContext msgCtx) throws PgMenException {
        AxisService aSvc = msgCtx.getAxisService();
        String serviceName = null;

        if (aSvc == null) {
            LOG_RES.logger().error("0201.0018", new Object[0]); //$NON-NLS-1$
        } else {
            serviceName = VersioningUtils.getServiceName(aSvc);
        }

        return serviceName;
    }

    /**
     * Object Name for the service being executed in current message context.
     * 
     * @param msgCtx message context
     * @return object name
     */
    protected String getServiceName(MessageContext msgCtx) throws PgMenException {
        AxisService aSvc = msgCtx.getAxisService();
        String serviceName = null;

        if (aSvc == null) {
            LOG_RES.logger().error("0201.0018", new Object[0]); //$NON-NLS-1$
        } else {
            serviceName = aSvc.getName();
        }

        return serviceName;
    }
    /**
     * Version for the service being executed in current message context.
     * 
     * @param msgCtx message context
     * @return service version
     */
    protected String getServiceVersion(MessageContext msgCtx) throws PgMenException {
        AxisService aSvc = msgCtx.getAxisService();
        String serviceName = null;

        if (aSvc == null) {
            LOG_RES.logger().error("0201.0018", new Object[0]); //$NON-NLS-1$
        } else {
            serviceName = VersioningUtils.getServiceVersion(aSvc);
        }

        return serviceName;
    }
    
    /**
     * Transfers fault data from Axis2 MessageContext to event.
     * 
     * @param event
     * @param msgCtx message context
     * @return true in case of fault else false
     */
    static boolean transferExceptionToEvent(ServiceInvokeEvent event, MessageContext msgCtx) {

        boolean faulted = false;

        // An event already marked as faulted is never overwritten, and then false is returned even
        // if the message context holds a fault.
        if ((event != null) && (!event.isProcessingFault()) && (!event.isServiceFault())
                && (msgCtx != null)) {

            boolean processFault = msgCtx.isProcessingFault();
            boolean serviceFault = msgCtx.isFault();
            // Reports a fault even when no failure reason is set; then the event flags stay
            // untouched.
            faulted = processFault || serviceFault;

            if (faulted) {

                Exception reason = msgCtx.getFailureReason();

                if (reason != null) {
                    updateEventFault(event, reason, processFault, serviceFault, "0000");
                }
            }
        }
        return faulted;
    }
    
    /**
     * Updates fault details to  service invoke event.
     *
     * @param event event
     * @param msgCtx message context
     * @param reason reason
     */
    protected static void updateFaultInfo(ServiceInvokeEvent event, MessageContext msgCtx, Exception reason) {
        // The first fault recorded on the event wins; later ones are ignored.
        if(event != null && !event.isProcessingFault() && !event.isServiceFault()) {
            updateEventFault(event, reason, "0000");
        }
    }
    
    /**
     * Updates Processing fault into the event.
     *
     * @param inEvent input fault
     * @param inReason reason
     * @param inFaultCode fault code for the processing errors
     */
    protected static void updateEventFault(ServiceInvokeEvent inEvent, Exception inReason, String inFaultCode) {
        // Always recorded as a processing fault, never as a service fault.
        updateEventFault(inEvent, inReason, true, false, inFaultCode);
    }
    
    /*
     * This method will check whether the transport is http or https, if it is then it will set the callback handler in msgCtx.
     */
    protected static void setCallBackHandler(MessageContext msgCtx) {
        // The transport name must match exactly in lower case.
        if("http".equals(msgCtx.getIncomingTransportName()) || "https".equals(msgCtx.getIncomingTransportName())){
            Object cbHandler = ConfigUtil.getInstance().getBean("httpResponseCodeCallback");
            msgCtx.setProperty(CALLBACK_CONTEXT_ID, cbHandler);
        }
    }
    /**
     * Updates event fault.
     *
     * @param inEvent input fault
     * @param inReason reason
     * @param inProcessFault value
     * @param inServiceFault service fault value
     * @param inFaultCode fault code
     */
    protected static void updateEventFault(ServiceInvokeEvent inEvent, Exception inReason, boolean inProcessFault,
        boolean inServiceFault, String inFaultCode) {
        // The flags and the code are always overwritten, but a null reason keeps any reason
        // already set.
        inEvent.setProcessingFault(inProcessFault);
        inEvent.setServiceFault(inServiceFault);
        if (inReason != null) {
            inEvent.setFaultReason(inReason);
        }
        inEvent.setFaultCode(inFaultCode);
    }
    /*
     * This method will set the pviolation detector if it is not having any value. 
     */
        protected void refreshPvDetector() {
            // The bean is looked up again on each call only while the detector is still null.
            if (pViolationDetector == null) {
                pViolationDetector = (PolicyViolationDetector) ConfigUtil.getInstance().getBean("policyviolationDetector");
            }
        }
    
    
    protected ServiceInvokeEvent initServiceInvokeEvent(MessageContext inContext) {
        // Name and version are null when the message context has no Axis2 service.
        String svcId = getServiceDisplayName(inContext);
        String svcVersion=getServiceVersion(inContext);
        ServiceInvokeEvent returnEvt = new ServiceInvokeEvent(svcId, svcVersion);
        // Registered as the current event, so later getCurrentServiceInvokeEvent calls return it
        // instead of creating another.
        PGService.setCurrentServiceInvokeEvent(returnEvt);
        String mep = null;
        
        if (inContext.getAxisOperation() != null) {
            // The exchange pattern stays null when no operation was resolved.
            mep = inContext.getAxisOperation().getMessageExchangePattern();
        }
        LOG_RES.logger().error("0201.0010", new Object[]{svcId, mep}); //$NON-NLS-1$
        // The return value is not needed because the event is returned either way.
        transferExceptionToEvent(returnEvt, inContext);
        return returnEvt;
    }

    protected void logNoOperation(MessageContext msgCtx) {
        AxisService as = msgCtx.getAxisService();
        String serviceName = null;
        String ep = (String)msgCtx.getProperty("TransportInURL");
        serviceName = VersioningUtils.getServiceNameWithVersion(as);
        LOG_RES.logger().debug("0201.0021", new Object[]{serviceName, ep}); //$NON-NLS-1$ 
    }
    
    public ServiceManager getServiceManager()
    {
        // Looked up on every call; the handler keeps no reference to it.
        return (ServiceManager)ConfigUtil.getInstance().getBean("serviceManager");
    }
 
}
