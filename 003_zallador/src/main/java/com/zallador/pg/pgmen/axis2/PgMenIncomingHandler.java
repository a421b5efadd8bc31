/*
 * Inbound Axis2 handler that, when the policy engine module is engaged, fills the current thread's
 * ServiceInvokeEvent with request details and asks a policy gateway whether the request may
 * proceed. Missing service names, operation names or events are logged and the flow continues
 * unblocked. Only the first pass of an in-out or in-only exchange does the setup, payload capture
 * and policy check, in that order; other passes just trace. A rejection sets the HTTP status code
 * and message on the message context, flags it and throws RejectedRequestException, while other
 * failures leave the handler as an AxisFault.
 */
package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.exceptions.RejectedRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.ILoggingContext;
import com.zallador.pg.logging.LoggingContextSupplier;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PgMenHandlerHelper;
import com.zallador.pg.pgmen.RuntimeScope;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.policy.RejectionDetails;
import com.zallador.pg.pgmen.policy.ServiceInvokeGateway;
import com.zallador.pg.pgmen.policy.ServiceInvokeGatewayFactory;
import com.zallador.pg.security.IAuthorizationManager;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.utils.Utils;
import com.zallador.pg.utils.VersioningUtils;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.StringUtils;

import java.util.Map;

import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.transport.http.HTTPConstants;

public class PgMenIncomingHandler extends BasePgMenHandler
{
	/* (non-Javadoc)
	 * @see org.apache.axis2.engine.Handler#invoke(org.apache.axis2.context.MessageContext)
	 */
	public Handler.InvocationResponse invoke(MessageContext inMsgCtx) throws AxisFault
	{
		// When the module is not engaged the message passes through untouched and no event is read
		// or changed.
		if (!isModuleEngaged(inMsgCtx))
			return Handler.InvocationResponse.CONTINUE;

		// The invocation id only appears in log messages and in the wrapped error text, letting
		// their entries be matched up.
		String invokeId = PgMenHandlerHelper.getInvocationId();
		String serviceName = getServiceName(inMsgCtx);
		if (serviceName == null)
		{
			// no service name: log the error and let the flow continue
			LOG_RES.logger().error("0201.0008", new Object[]{invokeId});
			return Handler.InvocationResponse.CONTINUE;
		}

        String serviceDisplayName = getServiceDisplayName(inMsgCtx);
		// The name used in the log combines the Axis service name with its version.
		String nameToLog = VersioningUtils.getServiceNameWithVersion(inMsgCtx.getAxisService());
		if (serviceDisplayName == null)
		{
			LOG_RES.logger().error("0201.0008", new Object[]{invokeId});
			return Handler.InvocationResponse.CONTINUE;
		}

        String serviceVersion = getServiceVersion(inMsgCtx);

		String operationName = getOperationName(inMsgCtx);
		if (operationName == null)
		{
			LOG_RES.logger().error("0201.0011", new Object[]{nameToLog});
			return Handler.InvocationResponse.CONTINUE;
		}

		// getOperationName returned non-null only when the Axis operation exists, so this
		// dereference is reached only with an operation present.
		String mep = inMsgCtx.getAxisOperation().getMessageExchangePattern();
		// The event is bound to the current thread; without one there is nothing to fill, so the
		// request continues unrecorded.
		ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
		if (sie == null)
		{
			LOG_RES.logger().error("0201.0003", new Object[]{nameToLog, mep});
			return Handler.InvocationResponse.CONTINUE;
		}

		try
		{
			// Any other MEP URI skips setup, payload capture and the policy check entirely.
			if (initialPass(mep))
			{
				initCorrelationID(inMsgCtx);
                // The service is taken from the "PGService" parameter of the Axis service; its API
                // id becomes the event's API id and the gateway's service name.
                Service service = (Service)inMsgCtx.getAxisService().getParameter("PGService").getValue();
				String apiId = service.getApiId();
				
				initialPassSetup(sie, apiId, serviceDisplayName, serviceVersion, operationName, inMsgCtx);

				LOG_RES.logger().trace("0201.0002", new Object[]{nameToLog, sie.getSessionId()});

                // The payload is captured before the policy check, so a request that is later
                // rejected still has its data in the event.
                populateRequestData(inMsgCtx, sie, nameToLog, service);

				// The scope passed here is the RuntimeScope built in initialPassSetup, so setup
				// must run first.
				checkForRejectionByPolicy(inMsgCtx, apiId, nameToLog, sie.getScope());
			}
			else
			{
				LOG_RES.logger().trace("0201.0012", new Object[]{nameToLog, sie.getSessionId()});
			}

			// This runs on both initial and later passes.
			transferExceptionToEvent(sie, inMsgCtx);
		}
		catch (PgMenException e)
		{
            PgMenException pgE = (PgMenException)e;
            // The localized message of the PgMenException becomes the fault text, with no extra
            // logging here.
            throw new AxisFault(pgE.getLocalizedMessage(), e);
		}
		catch (RejectedRequestException e)
		{
			// Rejections propagate unchanged, without being logged or wrapped like the generic
			// exceptions below.
			throw e;
		}
		catch (AxisFault e)
		{
			LOG_RES.logger().error("0201.0007", new Object[]{invokeId, e.getMessage()}, e);
			throw e;
		}
		catch (Exception e)
		{
			LOG_RES.logger().error("0201.0007", new Object[]{invokeId, e.getMessage()}, e);

			// Any other exception is wrapped so the fault text is the localized message built from
			// the invocation id and the original message, while the original stays the cause.
			PgMenException pgE = new PgMenException(getBundleName(), "0201.0007", new Object[] { invokeId, e.getMessage() }, e, CLASS_LOADER);
            throw new AxisFault(pgE.getLocalizedMessage(), e);
		}

		return Handler.InvocationResponse.CONTINUE;
	}	 

	/**
	 * Returns the local part of the current operation's name, or null if there is none.
	 */
	private String getOperationName(MessageContext inMsgCtx) {

      String operationName = null;

      AxisOperation axisOp = inMsgCtx.getAxisOperation();
      // Only the local part of the operation QName is kept, e.g. {ns}getOrder gives "getOrder".
      if (axisOp != null && axisOp.getName() != null) {
        operationName = axisOp.getName().getLocalPart();
      }

      return operationName;
  }

	/**
	 * Determines if the flow represents a initial service invocation from a
	 * client, i.e. the MEP is in-out or in-only.
	 * 
	 * @param inMep
	 * @return
	 */
	private boolean initialPass(String inMep)
	{
		// The full WSDL 2.0 MEP URIs are compared exactly; e.g. the in-out URI gives true, while
		// any other pattern URI gives false.
		return ( "http://www.w3.org/ns/wsdl/in-out".equals(inMep) || "http://www.w3.org/ns/wsdl/in-only".equals(inMep) );
	}

	/**
	 * Fills the invoke event with the API, operation, user and source details.
	 */
	private void initialPassSetup(ServiceInvokeEvent inEvent, String inSvcName, String inSvcDisplayName,String inSVCVersion, String inOpName, MessageContext inMsgCtx) throws AxisFault
	{
	    // The event's API id receives the apiId that invoke passes in through inSvcName.
	    inEvent.setApiId(inSvcName);
		inEvent.setApiName(inSvcDisplayName);
		inEvent.setApiVersion(inSVCVersion);

		inEvent.setSourceGatewayNode(BaseUtils.getGatewayNodeIP());
		
		AxisOperation axisOperation = inMsgCtx.getAxisOperation();
		if(axisOperation != null) {
			// The scope uses the QName's toString, which includes the namespace, e.g. {ns}getOrder
			// rather than getOrder.
			RuntimeScope scope = new RuntimeScope(inSvcName,
			        axisOperation.getName().toString(),
					null);
			inEvent.setScope(scope);
		}
		
		// A non-empty "pg.operation.name" property overrides the Axis operation name; null or ""
		// falls back to inOpName.
		String nativeOp = (String)inMsgCtx.getProperty("pg.operation.name");
		if(StringUtils.isEmpty(nativeOp))
			inEvent.setOperationName(inOpName);
		else
			inEvent.setOperationName(nativeOp);

		// When no authorization manager bean is found, the event's username is left unset.
		IAuthorizationManager authMgr = (IAuthorizationManager)BeanConfigUtil.getInstance().getBean("authorizationManager");
		if(authMgr != null)
			inEvent.setUsername(authMgr.getSessionUser());
		inEvent.setSourceName((String)inMsgCtx.getProperty("pg.service.source.name"));
		inEvent.setLoggingPolicyDetails();
	}

	/**
	 * Throws a RejectedRequestException if the policy gateway rejects the request.
	 *
	 * @param inMsgCtx
	 * @param inSvcName
	 * @param displayName
	 * @param runtimeScope
	 * @throws AxisFault
	 */
	private void checkForRejectionByPolicy(MessageContext inMsgCtx, String inSvcName, String displayName, RuntimeScope runtimeScope) throws AxisFault
	{
		// The gateway is created and stored on the context even when the request is allowed to
		// proceed.
		ServiceInvokeGateway checker = initializeGateway(inMsgCtx, inSvcName, displayName, runtimeScope);

		RejectedRequestException ex = null;
		if (!checker.requestCanProceed())
		{
			RejectionDetails rejDetails = checker.getRejectionDetails();
			// Without rejection details the gateway's service name and the code "999" are used;
			// otherwise the details supply both the service name and the failure code.
			if (rejDetails == null)
			{
				registerFaultCode(checker, inMsgCtx);
				// This overload re-reads the details, which are null on this path, so the
				// exception carries a null alert parameter.
				ex = createException(checker);
			}
			else
			{
				registerFaultCode(rejDetails, inMsgCtx);
				ex = createException(rejDetails);
			}

			// The context is marked as rejected before the exception leaves the handler.
			inMsgCtx.setProperty("pg.rejection.anyConsumer", "true");
			throw ex;
		}
	}

	/**
	 * Creates the invoke gateway for the service and stores it in the message context.
	 */
	private ServiceInvokeGateway initializeGateway(MessageContext inMsgCtx, String inSvcName, String displayName, RuntimeScope runtimeScope)
	{
        Service service = (Service)inMsgCtx.getAxisService().getParameter("PGService").getValue();
		ServiceInvokeGateway returnGate = ServiceInvokeGatewayFactory.create(inSvcName, service, runtimeScope);

		if (LOG_RES.logger().isDebugEnabled())
		{
            // The enforcer count is only computed when debug logging is on.
            Object[] params = new Object[]{displayName, returnGate.getEnforcers().size()};
			LOG_RES.logger().debug("0201.0022", params);
		}

		inMsgCtx.setProperty("pgmen.service.invoke.gateway", returnGate);
		return returnGate;
	}

	/**
	 * Registers the generic "999" failure code for the gateway's service.
	 */
	private void registerFaultCode(ServiceInvokeGateway inChecker, MessageContext inMsgCtx)
	{
		registerFaultCode(inChecker.getServiceName(), "999", inMsgCtx);
	}

	/**
	 * Registers the failure code from the rejection details.
	 */
	private void registerFaultCode(RejectionDetails inDetails, MessageContext inMsgCtx)
	{
		registerFaultCode(inDetails.getServiceName(), inDetails.getFailureCode(), inMsgCtx);
	}


	/**
	 * Sets the HTTP status code and status message for the rejected request.
	 */
	private void registerFaultCode(String inServiceName, String inFailureCode, MessageContext inMsgCtx)
	{
		inMsgCtx.setFailureReason(null);
		// The failure code string is parsed as the HTTP status, e.g. "429" gives 429; a
		// non-numeric code makes Integer.valueOf throw NumberFormatException.
		inMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, Integer.valueOf(inFailureCode));
		// The status message is a localized text naming the service.
		LocalizedMessage msg = LOG_RES.newMessage("0201.0020", new Object[]{inServiceName});

		inMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, msg.getMessage());
	}

	/**
	 * Creates the rejection exception from the gateway's rejection details.
	 */
	private RejectedRequestException createException(ServiceInvokeGateway inChecker)
	{
		RejectionDetails details = inChecker.getRejectionDetails();
		if (details != null)
			return createException(details);
		return new RejectedRequestException(this.getClass(), "0201.0015", new Object[]{null});
	}

	/**
	 * Creates the rejection exception carrying the alert message.
	 */
	private RejectedRequestException createException(RejectionDetails inDetails)
	{
        Object[] params = new Object[]{inDetails.getAlertMessage()};
		return new RejectedRequestException(this.getClass(), "0201.0015", params);
	}

    public static void populateRequestData(MessageContext msgCtx, ServiceInvokeEvent sie, String displayName) throws AxisFault {
        AxisService as = msgCtx.getAxisService();
        // This overload looks the service up by the Axis service name, then delegates.
        Service service = MessageContextUtils.getService(as.getName());
        populateRequestData(msgCtx, sie, displayName, service);
    }

    public static void populateRequestData(MessageContext msgCtx, ServiceInvokeEvent sie, String displayName, Service service) throws AxisFault {
        // Capture happens only when the service has the "isLogInvocationPolicyActionExists"
        // parameter and an envelope exists; otherwise the event gets no payload, size, headers or
        // correlation id.
        Object rpk = service.getParameter("isLogInvocationPolicyActionExists");
        SOAPEnvelope env = msgCtx.getEnvelope();
		if (env == null || rpk == null)
			return;

        String payload = null;
        boolean isREST = msgCtx.isDoingREST();
        // For REST, cached content is preferred over rebuilding the payload from the envelope.
        if(isREST) {
            if(RESTUtil.isContentCached(msgCtx))
                payload = RESTUtil.getAsStringFromCache(msgCtx);
            else
                payload = handlePayload(msgCtx, env);
        }
        else
            payload = Utils.getPayload(msgCtx, env);
        // The size is the payload's character count, e.g. "a=1&b=2" gives 7, and 0 when there is
        // no payload.
        sie.setTotalDataSize(payload == null ? 0 : payload.length());
        sie.setRequestPayload(payload);
        sie.setRequestContentType((String)msgCtx.getProperty("ContentType"));


        Map headers = HttpUtils.getRequestHeaders(msgCtx);
        // Headers are masked before they are stored on the event.
        headers = HttpUtils.maskUnNecessaryTransportHeadersForSIE(headers);
        sie.setRequestHeaders(headers);

        ILoggingContext context = LoggingContextSupplier.getInstance().getContextForCurrentThread();
        // The correlation id is set only when the current thread has a logging context.
        if(context != null)
            sie.setCorrelationID((String) PGUuidStringGenerator.getCorrelationIDFromCntxWrapper(context));

        // At trace level the whole payload is logged.
        if(LOG_RES.logger().isTraceEnabled())
            LOG_RES.logger().trace("0201.0052", new Object[]{sie.getSessionId(), displayName, payload});
    }

    private static String handlePayload(MessageContext msgCtx, SOAPEnvelope env) {
        // "" is returned when no body element or URL is available.
        String payload = "";
        SOAPBody body = env.getBody();

        Map transportHeaders = HttpUtils.getRequestHeaders(msgCtx);
        String header =  HttpUtils.getHeaderValue(transportHeaders,HTTPConstants.HEADER_CONTENT_TYPE, null);
        String httpMethodToProvider = (String)msgCtx.getProperty(HTTPConstants.HTTP_METHOD);
        if("GET".equals(httpMethodToProvider) || "DELETE".equals(httpMethodToProvider)) {
            // The comparison is exact, so "application/x-www-form-urlencoded; charset=UTF-8" takes
            // the body branch, and a missing header takes the query-string branch.
            if(header != null && !"application/x-www-form-urlencoded".equals(header)) {
                if(body != null && body.getFirstElement() != null )
                    payload = body.getFirstElement().toString();
            }
            else {
                // the payload is the query string of the request URL
                EndpointReference reqEpr = msgCtx.getTo();
                // Without a To reference the payload stays "".
                if (reqEpr != null) {
                    String reqUrl = reqEpr.getAddress();
                    // E.g. an address ending "/orders?id=5&x=1" yields "id=5&x=1".
                    int queryIdx = reqUrl.indexOf('?');
                    if(queryIdx != -1)
                        payload = reqUrl.substring(queryIdx + 1);
                    else
                        payload = "";
                }
            }
        }
        else {
            // For POST, PUT and other methods the first body element's string is used, or "" when
            // the body is empty.
            if(body != null && body.getFirstElement() != null )
                payload = body.getFirstElement().toString();
        }
        return payload;
    }
}
