/*
 * Shared groundwork for Axis2 handlers that build and fill a ServiceInvokeEvent, which records one
 * service call, from an Axis2 MessageContext. The helpers read service identity from the
 * AxisService parameters, copy application and partner data and failure status onto the event, and
 * run the service's fault sequence for a failed message. Events are published through
 * ServiceInvokeEventHolder, and initCorrelationID puts session and correlation ids into the
 * current thread's logging context. Subclasses are expected to call initServiceInvokeEvent or
 * populateSIEDetails with the context of the message they are handling.
 */
package com.zallador.pg.pgmen.axis2;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.session.SessionHandler;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.axis2.PGAxis2MessageContext;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.LoggingContextSupplier;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.PGDynamicFaultMediatorBase;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.service.Service;
import com.zallador.pg.util.ModuleUtils;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.zallador.pg.utils.VersioningUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.HandlerDescription;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.handlers.AbstractHandler;

public abstract class BasePgMenHandler extends AbstractHandler
{

    /**
     * Logging resources of the MEN runtime facility, shared by every subclass; the message keys
     * such as "0201.0018" are looked up through this bundle.
     */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources( BasePgMenHandler.class,
                                                                                ILoggerProvider.LoggingFacility.MEN_RUNTIME );
    protected static final ClassLoader CLASS_LOADER = LOG_RES.loader();

    protected String getBundleName()
    {
        return LOG_RES.bundleName();
    }

    /**
     * Property key under which setCallBackHandler stores the HTTP response code callback bean.
     */
    protected static final String CALLBACK_CONTEXT_ID = "HTTP_RESPONSE_CODE_CALLBACK";

    /**
     * Copies the identified application's name, id, package and plan, and the partner id, onto the
     * event. Each group is skipped when its property is absent or the event is null, so calling
     * this before identification leaves those fields unset.
     */
    protected void populateSIEDetails( MessageContext msgCtx, ServiceInvokeEvent sie )
    {
        Application identifiedApplication = (Application) msgCtx.getProperty( "gateway.identifiedApplication" );
        if( identifiedApplication != null && sie != null )
        {
            sie.setApplicationName( identifiedApplication.getName() );
            sie.setApplicationId( identifiedApplication.getApplicationID() );
            sie.setPackageName( identifiedApplication.getPackageName() );
            sie.setPackageId( identifiedApplication.getPackageId() );
            sie.setPlanName( identifiedApplication.getPlanName() );
            sie.setPlanId( identifiedApplication.getPlanId() );
        }

        String partnerId = (String) msgCtx.getProperty( "partner-id" );
        if( partnerId != null && sie != null ) {
            sie.setPartnerID(partnerId);
        }
    }

    /**
     * Logs the handler name and phase once at startup; a null description is passed to the
     * superclass but not logged.
     */
    @Override
    public void init(HandlerDescription handlerdesc)
    {
        super.init( handlerdesc );
        if( handlerdesc != null ) {
            LOG_RES.logger() .debug( "0201.0050", new Object[] { handlerdesc.getName(), handlerdesc.getRules().getPhaseName() } );
        }
    }

    /**
     * Delegates to the superclass only for messages on which the policy engine module is engaged,
     * so other traffic passes untouched.
     */
    @Override
    public void flowComplete(MessageContext msgContext)
    {
        if( isModuleEngaged( msgContext ) )
        {
            super.flowComplete( msgContext );
        }
    }

    boolean isModuleEngaged( MessageContext msgCtx )
    {
        return msgCtx.isEngaged( ModuleUtils.getPolicyEngineModuleName() );
    }

    /**
     * Returns the "apiId" parameter of the AxisService, or null when that parameter is missing; a
     * missing AxisService is logged and also yields null.
     */
    String getServiceKey( MessageContext msgCtx )
    {
        String serviceKey = null;
        AxisService as = msgCtx.getAxisService();

        Parameter p = null;
        if( as == null ) {
            LOG_RES.logger().error( "0201.0018", new Object[0] );
        } else {

            p = as.getParameter("apiId");
            if (p != null) {
                serviceKey = (String) p.getValue();
            }
        }
        return serviceKey;
    }

    /**
     * Name resolved by VersioningUtils from the AxisService; null, after an error log, when the
     * context has no service.
     */
    protected String getServiceDisplayName(MessageContext msgCtx) throws PGException {
        AxisService aSvc = msgCtx.getAxisService();
        String serviceName = null;

        if( aSvc == null ) {
            LOG_RES.logger().error( "0201.0018", new Object[0] );
        } else {
            serviceName = VersioningUtils.getServiceName(aSvc);
        }
        return serviceName;
    }
    /**
     * Prefers the API id of the attached Service over the plain Axis service name, falling back to
     * the Axis name when no Service is attached. Returns null when the context has no AxisService.
     */
    protected String getServiceName(MessageContext msgCtx) throws PGException {
        AxisService aSvc = msgCtx.getAxisService();
        String serviceName = null;

        if( aSvc == null ) {
            LOG_RES.logger().error( "0201.0018", new Object[0] );
        } else {
            serviceName = aSvc.getName();
            Service pgService = getPGService(msgCtx);
            if (pgService != null){
                serviceName = pgService.getApiId();
            }
        }
        return serviceName;
    }

    /**
     * The Service object is stored on the AxisService as the "PGService" parameter; null is
     * returned when it is absent.
     */
    protected Service getPGService( MessageContext msgCtx ) {
        Parameter pgServiceParameter = msgCtx.getAxisService().getParameter( "PGService" );
        if( pgServiceParameter != null )
        {
            return (Service)pgServiceParameter.getValue();
        }
        return null;
    }

    /**
     * Version resolved from the AxisService by VersioningUtils; null when the context has no
     * service.
     */
    protected String getServiceVersion(MessageContext msgCtx) throws PGException {
        AxisService aSvc = msgCtx.getAxisService();
        String serviceName = null;

        if( aSvc == null ) {
            LOG_RES.logger().error( "0201.0018", new Object[0] );
        } else {
            serviceName = VersioningUtils.getServiceVersion(aSvc);
        }
        return serviceName;
    }

    /**
     * Moves the context's fault status onto the event only if the event has no processing or
     * service fault yet, so the first fault recorded wins. The result is true when the context is
     * faulted, even if it carries no failure reason and nothing was copied. Example: a context
     * with isFault true and a reason sets service fault true, processing fault false and code
     * "0000".
     */
    static boolean transferExceptionToEvent( ServiceInvokeEvent event, MessageContext msgCtx )
    {
        boolean faulted = false;
        if( event != null && !event.isProcessingFault() && !event.isServiceFault() && msgCtx != null )
        {
            boolean processFault = msgCtx.isProcessingFault();
            boolean serviceFault = msgCtx.isFault();
            faulted = processFault || serviceFault;
            if( faulted )
            {
                Exception reason = msgCtx.getFailureReason();
                if( reason != null )
                {
                    updateEventFault( event, reason, processFault, serviceFault, "0000" );
                }
            }
        }
        return faulted;
    }
    /**
     * This method is for setting the Axis 2 failure status in the given event
     * 
     * @param inEvent
     *            Instance of an event
     * @param inReason
     *            Reason for exception
     * @param inFaultCode
     *            Exception fault code
     */
    protected static void updateEventFault( ServiceInvokeEvent inEvent, Exception inReason, String inFaultCode )
    {
        // This overload always marks a processing fault, never a service fault.
        updateEventFault( inEvent, inReason, true, false, inFaultCode );
    }

    /**
     * Wraps the Axis2 context in a Synapse context and, when a Service can be resolved, fills the
     * error properties and then mediates the service's fault sequence. When that sequence is null
     * or has no mediators, or throws, the default dynamic fault mediator builds the fault instead,
     * so a response is produced either way. Nothing happens without an AxisService or Service.
     */
    protected void processServiceFault(MessageContext msgContext)
    {
        org.apache.synapse.MessageContext synCtx;
        synCtx = new PGAxis2MessageContext(msgContext, PolicyGateway.getPGConfiguration(),
                PolicyGateway.getPGSynapseEnvironment());
        AxisService as = msgContext.getAxisService();
        if( as != null )
        {
            Service service = MessageContextUtils.getService( synCtx );
            if( service != null )
            {
                prepareFaultMessage( msgContext, synCtx );
                IPolicySequence faultsequenceForCurrentInvoke = service.getFaultsequenceForCurrentInvoke( synCtx );
                if (faultsequenceForCurrentInvoke != null
                        && faultsequenceForCurrentInvoke.getAsSynapseMediators() != null
                        && !faultsequenceForCurrentInvoke.getAsSynapseMediators().isEmpty()) {

                    try {
                        faultsequenceForCurrentInvoke.mediate(synCtx);
                    } catch (Exception e){

                        LOG_RES.logger().errorStackTrace(e.getMessage(), e);
                        PGDynamicFaultMediatorBase base = new PGDynamicFaultMediatorBase();
                        base.mediate(synCtx);
                    }
                } else {
                    PGDynamicFaultMediatorBase base = new PGDynamicFaultMediatorBase();
                    base.mediate(synCtx);
                }
            }
        }
    }

    /**
     * Exposes the failure to fault mediators as ERROR_CODE (fixed "00000"), ERROR_MESSAGE,
     * ERROR_DETAIL (the full stack trace text) and ERROR_EXCEPTION. Without a failure reason these
     * properties are left unset.
     */
    protected void prepareFaultMessage(MessageContext axis2MsgCtx, org.apache.synapse.MessageContext synCtx)
    {
        Exception e = axis2MsgCtx.getFailureReason();
        if( e != null )
        {
            String eMsg = RuntimeHttpUtils.extractFaultMessage( e, LOG_RES );
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter( result );
            e.printStackTrace( printWriter );

            synCtx.setProperty( "ERROR_CODE", "00000" );
            synCtx.setProperty( "ERROR_MESSAGE", eMsg );
            synCtx.setProperty( "ERROR_DETAIL", result.toString() );
            synCtx.setProperty( "ERROR_EXCEPTION", e );
        }

        // The outgoing context inherits the request's "pg:convertToSoap" flag, so the fault is
        // rendered in the same format the request was converted from.
        Object inMsgContext = axis2MsgCtx.getProperty( MessageContext.IN_MESSAGE_CONTEXT );
        if( inMsgContext != null )
        {
            MessageContext inMessageContext = (MessageContext) inMsgContext;
            axis2MsgCtx.setProperty( "pg:convertToSoap",
                                     inMessageContext.getProperty( "pg:convertToSoap" ) );
        }
    }

    /**
     * Set the HTTP response code callback bean as a message context property if transport is 'http' or
     * 'https'
     * 
     * @param msgCtx
     *            the message context to set the callback on
     */
    protected static void setCallBackHandler(MessageContext msgCtx)
    {
        // Only HTTP and HTTPS get the callback here; other transports leave the property unset.
        if( "http".equals( msgCtx.getIncomingTransportName() ) || "https".equals( msgCtx.getIncomingTransportName() ) )
        {
            Object cbHandler = BeanConfigUtil.getInstance().getBean( "httpResponseCodeCallback" );
            msgCtx.setProperty( CALLBACK_CONTEXT_ID, cbHandler );
        }
    }

    /**
     * This method is for setting the Axis 2 failure status in the given event
     *
     * @param inEvent           Instance of an event
     * @param inReason          Reason for exception
     * @param inProcessFault    True if processing fault
     * @param inServiceFault    True if service fault
     * @param inFaultCode       Fault code
     */
    protected static void updateEventFault( ServiceInvokeEvent inEvent,
                                            Exception inReason,
                                            boolean inProcessFault,
                                            boolean inServiceFault,
                                            String inFaultCode )
    {
        // Both flags are always overwritten, while a null reason keeps any earlier fault reason on
        // the event.
        inEvent.setProcessingFault( inProcessFault );
        inEvent.setServiceFault( inServiceFault );

        if( inReason != null )
        {
            inEvent.setFaultReason( inReason );
        }
        inEvent.setFaultCode( inFaultCode );

    }

    /**
     * Creates a {@link ServiceInvokeEvent} for the current service, sets it in the holder and transfers any failure
     * of the message context to it.
     * 
     * @param inContext
     *            {@link MessageContext}
     * @return the new {@link ServiceInvokeEvent} instance
     */
    protected ServiceInvokeEvent initServiceInvokeEvent(MessageContext inContext)
    {
        // The event is named by display name and version, both null when the context has no
        // AxisService.
        String svcId = getServiceDisplayName( inContext );
        String svcVersion = getServiceVersion( inContext );
        ServiceInvokeEvent returnEvt = new ServiceInvokeEvent( svcId, svcVersion );
        // Published to the holder before the fault transfer, so later handlers see the same
        // instance.
        ServiceInvokeEventHolder.setCurrentServiceInvokeEvent( returnEvt );
        String mep = null;
        AxisOperation axisOperation = inContext.getAxisOperation();
        if( axisOperation != null )
        {
            // The exchange pattern is only logged; it stays null when no operation was dispatched.
            mep = inContext.getAxisOperation().getMessageExchangePattern();
        }
        LOG_RES.logger().error( "0201.0010", new Object[] { svcId, mep } );

        transferExceptionToEvent( returnEvt, inContext );
        return returnEvt;
    }

    /**
     * Logs the versioned service name and transport URL for a message that reached no operation.
     */
    protected void logNoOperation( MessageContext msgCtx )
    {
        AxisService as = msgCtx.getAxisService();
        String ep = null;
        String serviceName = null;

        ep = (String) msgCtx.getProperty( MessageContext.TRANSPORT_URL );
        serviceName = VersioningUtils.getServiceNameWithVersion(as);

        LOG_RES.logger().debug( "0201.0021", new Object[] { serviceName, ep } );
    }

    /**
     * Sets the session and correlation id on the logging context of the current thread
     * 
     * @param inMsgCtx
     *            the incoming message context
     */
    protected void initCorrelationID( MessageContext inMsgCtx )
    {
        // Session id comes from the sessionHandler bean; the correlation id is derived from the
        // current thread id and prefixed with "APIGW:". The wrapper is registered for the current
        // thread, so log lines written afterwards on this thread carry both ids.
        SessionHandler sessionHandler = (SessionHandler) BeanConfigUtil.getInstance().getBean( "sessionHandler" );
        com.zallador.pg.utils.MessageContextUtils.ContextWrapper wrapperContext = new MessageContextUtils.ContextWrapper( inMsgCtx );
        wrapperContext.setProperty( "API-Gateway.Session.ID", sessionHandler.getCurrentSessionID() );
        Long threadID = Thread.currentThread().getId();
        String corrID = PGUuidStringGenerator.getPGCorrelationID( threadID.toString() );
        wrapperContext.setProperty( "MedCorrelationID", "APIGW:" + corrID );
        LoggingContextSupplier.getInstance().setContextForCurrentThread( wrapperContext );
    }

}
