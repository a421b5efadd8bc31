/*
 * An Axis2 inbound handler that completes the current ServiceInvokeEvent with service, operation
 * and request details, then asks a policy gateway whether the request may proceed. It relies on an
 * event already stored in PGService, as PgMenCreateEventHandler does. With no event, service name,
 * display name or operation, it logs and continues. For in-out or in-only exchanges it fills the
 * event, records the payload size and optionally the payload, and builds a ServiceInvokeGateway
 * for the service and the client's collection key. A rejection sets the HTTP status code and
 * message on the context and throws RejectedRequestException. Only PgMenException leaves invoke,
 * as an AxisFault.
 */
package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.config.PGService;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.exceptions.RejectedRequestException;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.policy.RejectionDetails;
import com.zallador.pg.pgmen.policy.ServiceInvokeGateway;
import com.zallador.pg.pgmen.policy.ServiceInvokeGatewayFactory;
import com.zallador.pg.security.IAuthorizationManager;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.Map;

import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis.utils.StringUtils;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.transport.http.HTTPConstants;

public class PgMenIncomingHandler extends BasePgMenHandler
{
    public InvocationResponse invoke(MessageContext inMsgCtx) throws AxisFault
    {
        if (!isModuleEngaged(inMsgCtx))
        {
            return InvocationResponse.CONTINUE;
        }
        // The invocation id is used here only in log messages.
        String invokeId = PgMenHandlerHelper.getInvocationId();
        int flowId = inMsgCtx.getFLOW();
        String serviceName = getServiceName(inMsgCtx);
        if (serviceName == null)
        {
            LOG_RES.logger().error(
                    "0201.0008",
                    new Object[] { pgUgen.getCorrelationIDFromMsgCntx(inMsgCtx), invokeId });
            return InvocationResponse.CONTINUE;
        }

        String serviceDisplayName = getServiceDisplayName(inMsgCtx);
        String nameToLog= VersioningUtils.getServiceNameWithVersion(inMsgCtx.getAxisService());
        // A missing display name is logged with the same message id as a missing service name.
        if (serviceDisplayName == null)
        {
            LOG_RES.logger().error(
                    "0201.0008",
                    new Object[] { pgUgen.getCorrelationIDFromMsgCntx(inMsgCtx), invokeId });
            return InvocationResponse.CONTINUE;
        }
        
        String serviceVersion = getServiceVersion(inMsgCtx);
        String operationName = getOperationName(inMsgCtx);
        if (operationName == null)
        {
            LOG_RES.logger().error("0201.0011", 
                    new Object[] { nameToLog });
            return InvocationResponse.CONTINUE;
        }
        

        // The operation is known to be non-null here, because getOperationName returned a name
        // taken from it.
        String mep = inMsgCtx.getAxisOperation().getMessageExchangePattern();
        ServiceInvokeEvent sie = PGService.getCurrentServiceInvokeEvent();

        // With no current event there is nothing to fill, so the request proceeds without
        // monitoring or a policy check.
        if (sie == null)
        {
            LOG_RES.logger().error(
                    "0201.0003",
                    new Object[] { pgUgen.getCorrelationIDFromMsgCntx(inMsgCtx), nameToLog,
                            mep });
            return InvocationResponse.CONTINUE;
        }
        
        try
        {
            // Only the WSDL 2.0 in-out and in-only patterns run setup, data capture and the policy
            // check. Any other pattern just logs. transferExceptionToEvent runs in both cases.
            if (initialPass(mep))
            {
                initialPassSetup(sie, serviceName, serviceDisplayName, serviceVersion, operationName, inMsgCtx);
                LOG_RES.logger().trace("0201.0002", new Object[] { nameToLog,
                        sie.getSessionId() });
                populateRequestData(flowId, mep, inMsgCtx, sie, nameToLog);
                checkForRejectionByPolicy(inMsgCtx, serviceName, nameToLog);
            }
            else
            {
                // Most likely we're dealing with the pick-up of a service response that
                // was stalled over several threads.
                LOG_RES.logger().trace("0201.0012", new Object[] { nameToLog,
                        sie.getSessionId() });
            }

            transferExceptionToEvent(sie, inMsgCtx);
        }
        catch(Throwable t)
        {
            // Only PgMenException escapes, rewrapped as an AxisFault carrying its localized
            // message. Any other throwable, AxisFault included, is logged with the correlation id
            // and invocation id, and the handler returns CONTINUE.
            if(t instanceof AxisFault)
                LOG_RES.logger().error("0201.0007",
                        new Object[] { pgUgen.getCorrelationIDFromMsgCntx(inMsgCtx), invokeId, t.getMessage() },
                        t);
            else if (t instanceof PgMenException) {
                PgMenException pgE = (PgMenException)t;
                throw new AxisFault(pgE.getLocalizedMessage(), t);
            }
            else
                LOG_RES.logger().error("0201.0007",
                        new Object[] { pgUgen.getCorrelationIDFromMsgCntx(inMsgCtx), invokeId, t.getMessage() },
                        t);
        }
        return InvocationResponse.CONTINUE;
    }


    /**
     * Returns the local part of the operation's QName, or null when there is no operation or it
     * has no name.
     */
    private String getOperationName(MessageContext inMsgCtx)
    {
        String operationName = null;
        AxisOperation axisOp = inMsgCtx.getAxisOperation();
        if(axisOp != null && axisOp.getName() != null)
        {
            operationName = axisOp.getName().getLocalPart();
        }
        
        return operationName;
    }


    private boolean initialPass(String inMep)
    {
        // Exact string comparison against the two WSDL 2.0 pattern URIs, so a null or any other
        // pattern gives false.
        return "http://www.w3.org/ns/wsdl/in-out".equals(inMep)
                || "http://www.w3.org/ns/wsdl/in-only".equals(inMep);
    }


    private void initialPassSetup(ServiceInvokeEvent inEvent, String inSvcName, String inSvcDisplayName,
            String inSvcVersion, String inOpName, MessageContext inMsgCtx) throws AxisFault
    {
        inEvent.setServiceName(inSvcName);
        inEvent.setServiceDisplayName(inSvcDisplayName);
        inEvent.setServiceVersion(inSvcVersion);
        // A non-empty pg.operation.name property overrides the Axis operation name.
        // StringUtils.isEmpty treats null and "" alike, so both fall back to inOpName.
        String nativeOp = (String) inMsgCtx.getProperty("pg.operation.name");
        if (StringUtils.isEmpty(nativeOp))
        {
            inEvent.setOperationName(inOpName);
        }
        else
        {
            inEvent.setOperationName(nativeOp);
        }
        // The username is recorded only when an authorizationManager bean is configured.
        IAuthorizationManager authMgr = 
        	(IAuthorizationManager) ConfigUtil.getInstance().getBean("authorizationManager");
        if (authMgr != null)
        {
            inEvent.setUsername(authMgr.getSessionUser());
        }
        // The source name is copied as is and may be null.
        inEvent.setSourceName((String) inMsgCtx.getProperty("pg.service.source.name"));
    }


    private void checkForRejectionByPolicy(MessageContext inMsgCtx, String inSvcName, String displayName) throws AxisFault
    {
        // The gateway is built and stored on the context before the decision, so it is present
        // whether or not the request is allowed.
        ServiceInvokeGateway checker = initializeGateway(inMsgCtx, inSvcName, displayName);
        RejectedRequestException ex = null;
        // An allowed request returns here; on every other path an exception is thrown.
        if (checker.requestCanProceed())
        {
            return;
        }

        RejectionDetails rejDetails = checker.getRejectionDetails();
        // Without rejection details, fault code 999 is used and the policy name and collection key
        // are reported as "unknown". With details, their failure code, policy name and collection
        // key are used.
        if (rejDetails == null)
        {
            registerFaultCode(checker, inMsgCtx);
            ex = createException(checker);
        }
        else
        {
            registerFaultCode(rejDetails, inMsgCtx);
            ex = createException(rejDetails);
        }

        throw ex;
    }


    private ServiceInvokeGateway initializeGateway(MessageContext inMsgCtx, String inSvcName, String displayName)
    {
        // A null collection key, meaning no client details, is passed to the factory unchanged.
        String collectKey = extractCollectionKey(inMsgCtx);
        ServiceInvokeGateway returnGate = ServiceInvokeGatewayFactory.create(inSvcName, collectKey);
        if (LOG_RES.logger().isDebugEnabled())
        {
        	// The count of enforcers is built only when debug is enabled.
        	Object[] params = new Object[] { displayName, Integer.valueOf(returnGate.getEnforcers().size()) } ;
            LOG_RES.logger().debug("0201.0022", params);
        }
        // The gateway is also exposed on the context under pgmen.service.invoke.gateway.
        inMsgCtx.setProperty("pgmen.service.invoke.gateway", returnGate);
        return returnGate;
    }


    private String extractCollectionKey(MessageContext inMsgCtx)
    {
        String returnKey = null;
        ClientDetails details = (ClientDetails) inMsgCtx.getProperty("client.details");
        if (details != null)
            returnKey = details.getCollectionKey();
        return returnKey;
    }


    private void registerFaultCode(ServiceInvokeGateway inChecker, MessageContext inMsgCtx)
    {
        registerFaultCode(inChecker.getServiceName(), "999", inMsgCtx);
    }


    private void registerFaultCode(RejectionDetails inDetails, MessageContext inMsgCtx)
    {
        registerFaultCode(inDetails.getServiceName(), inDetails.getFailureCode(), inMsgCtx);
    }


    private void registerFaultCode(String inServiceName, String inFailureCode, MessageContext inMsgCtx)
    {
        // Clearing the failure reason means that, unless something sets it again,
        // PgMenCreateEventHandler.flowComplete will not run the outgoing fault handler for this
        // message.
        inMsgCtx.setFailureReason(null);
        // The failure code is parsed as an integer, so "999" becomes status 999; a non-numeric
        // code raises NumberFormatException.
        inMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, new Integer(inFailureCode));
        LocalizedMessage msg = LOG_RES.newMessage("0201.0020", new Object[] { inServiceName });
        inMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, msg.getMessage());
    }


    private RejectedRequestException createException(ServiceInvokeGateway inChecker)
    {
        return createException("unknown", inChecker.getServiceName(), "unknown");
    }


    private RejectedRequestException createException(RejectionDetails inDetails)
    {
        return createException(inDetails.getPolicyName(), inDetails.getServiceName(), inDetails
                .getCollectionKey());
    }


    private RejectedRequestException createException(String inPolName, String inSvcName, String inCollKey)
    {
    	Object[] params = new Object[] { inPolName, inSvcName, inCollKey };
        // The exception's text comes from this class's logging bundle, message 0201.0015,
        // formatted with policy name, service name and collection key.
        return new RejectedRequestException(BUNDLE_NAME, "0201.0015", params, CLASS_LOADER);
    }

    
    public void flowComplete(MessageContext msgContext)
    {
        super.flowComplete(msgContext);
    }

    private void populateRequestData(int flowId, String mep, MessageContext msgCtx, ServiceInvokeEvent sie, String displayName) throws AxisFault
    {
        AxisService as = msgCtx.getAxisService();
        if (as != null)
        {
            Parameter rpk = as.getParameter("reqPayload");
            Parameter tds = as.getParameter("totalDataSize");

            // The payload is read only if the service declares reqPayload or totalDataSize;
            // otherwise the event gets neither size nor payload.
            if (rpk != null || tds != null)
            {
                SOAPEnvelope env = msgCtx.getEnvelope();

                if (env != null)
                {
                    String payload = null;
                    
                    if(msgCtx.isDoingREST())
                    {
                    	// For REST, content already cached by RESTUtil is preferred. Otherwise it
                    	// is rebuilt from the URL or the body. SOAP serializes the whole envelope.
                    	if(RESTUtil.isContentCached(msgCtx))
                    		payload = RESTUtil.getAsStringFromCache(msgCtx);
                    	else
                    		payload = handleRESTPayload(msgCtx, env);
                	}
                    else    // SOAP
                    	payload = env.toString();
                    

                    // The size is the character count of the payload string, not bytes: "a=1&b=2"
                    // gives 7, and null gives 0.
                    sie.setTotalDataSize(payload == null ? 0 : payload.length());
                    // With only totalDataSize declared, the size is recorded but the payload
                    // itself is not stored.
                    if (rpk != null)
                    {
                        sie.setRequestPayload(payload);
                        if (LOG_RES.logger().isTraceEnabled())
                        {
                            LOG_RES.logger().trace("0201.0052", new Object[] { sie.getSessionId(), displayName, payload });
                        }
                    }
                }
            }
        }
    }

    private String handleRESTPayload(MessageContext msgCtx, SOAPEnvelope env)
    {
        String payload = "";
        
        SOAPBody body = env.getBody();
        Map transportHeaders = (Map)msgCtx.getProperty(MessageContext.TRANSPORT_HEADERS);
        String header = HttpUtils.getHeaderValue(transportHeaders, "Content-Type", null);
        String httpMethodToProvider = (String)msgCtx.getProperty("HTTP_METHOD");

        // GET or DELETE with no Content-Type, or exactly application/x-www-form-urlencoded, takes
        // the query string. A header with parameters such as "; charset=UTF-8" takes the body
        // branch.
        if((httpMethodToProvider.equals("GET") || httpMethodToProvider.equals("DELETE")) && (header == null || header.equals("application/x-www-form-urlencoded")))
        {   // GET and DELETE case
            EndpointReference reqEpr = msgCtx.getTo();
            if(reqEpr != null)
            {
                String reqUrl = reqEpr.getAddress();
                int queryIdx = reqUrl.indexOf("?");
                payload = (queryIdx != -1 ? reqUrl.substring(queryIdx+1) : "");
            }
          
        }   
        else
        {
            // With no body or no first element, the initial "" is returned.
            if(body != null && body.getFirstElement() != null)
                payload = body.getFirstElement().toString();
        }
        
        return payload;
        
    }
}
