/*
 * Records a normal outgoing message into the thread's current service invoke event. invoke
 * requires the event to exist already. It transfers any recorded exception, fills details, and
 * then branches on the exchange pattern and the event state. On a final pass it stamps the
 * response time and response data; otherwise it stamps the request-out time and target address.
 * flowComplete publishes the event for in-out and out-only exchanges unless
 * AuthHelper.isNonPrempScenario returns true. The static populateResponseData copies
 * payload-related data only when the service has the log-invocation parameter or tracing is
 * active.
 */
package com.zallador.pg.pgmen.axis2;

import com.zallador.apigateway.runtime.umc.ISUserManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.pgmen.PgMenHandlerHelper;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.util.DateRange;
import com.zallador.pg.service.Service;
import com.zallador.pg.util.AuthHelper;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.utils.Utils;
import com.zallador.pg.utils.VersioningUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.transport.http.HTTPConstants;

public class PgMenOutgoingHandler extends BasePgMenHandler {
    public PgMenOutgoingHandler() {
        super();
    }

    @Override
    public InvocationResponse invoke(MessageContext msgCtx) throws AxisFault {
        if (!isModuleEngaged(msgCtx))
            return InvocationResponse.CONTINUE;

        // A context without an operation is logged and passed through untouched.
        if (msgCtx.getAxisOperation() == null) {
            logNoOperation(msgCtx);
            return InvocationResponse.CONTINUE;
        }

        //get the id of the thread to track events across a flow
        String invokeId = String.valueOf(Thread.currentThread().getId());

        // which service is this?
        String serviceDisplayName = getServiceDisplayName(msgCtx);
        String serviceName = getServiceName(msgCtx);

        // sanity : how can we not have the service?
        if (serviceDisplayName == null) {
            LOG_RES.logger().error("0201.0017", new Object[]{invokeId});
            return InvocationResponse.CONTINUE;
        }

        String nameToLog = VersioningUtils.getServiceNameWithVersion(msgCtx.getAxisService());

        // sanity : how can we not have an operation?
        if (msgCtx.getAxisOperation() == null) {
            LOG_RES.logger().error("0201.0041", new Object[]{nameToLog});
            return InvocationResponse.CONTINUE;
        }

        // is this the last servicing for this service?
        String mep = msgCtx.getAxisOperation().getMessageExchangePattern();
        //get the current service invoke event and populate (new one if transition false)
        ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();

        // Unlike the fault handler, this handler never creates a missing event. It logs the
        // problem and lets the message continue.
        if (sie == null) {
            LOG_RES.logger().error("0201.0010", new Object[]{nameToLog, mep});
            return InvocationResponse.CONTINUE;
        }

        try {
            boolean finalPass = "http://www.w3.org/ns/wsdl/in-out".equals(mep) || "http://www.w3.org/ns/wsdl/out-only".equals(mep);

            //the invoke id is not the same? - very odd
            if (!invokeId.equals(sie.getInvocationId())) {
                LOG_RES.logger().error("0201.0016",
                        new Object[]{nameToLog, invokeId, sie.getApiId(), sie.getInvocationId()});
            }

            // update with possible exception.
            /*	check the message context for a 'service-exception' value. this will have
                been set up already if there *was* an exception. if so - transfer that value
                into the sie -- incase its not already there.
             */
            if (transferExceptionToEvent(sie, msgCtx)) {
                // Identity fields are filled only when an exception was transferred onto the
                // event, and only where they are still empty.
                if (sie.getApiId() == null) {
                    sie.setApiId(serviceName);
                }
                if (sie.getApiName() == null) {
                    sie.setApiName(serviceDisplayName);
                }
                if (sie.getApiVersion() == null) {
                    sie.setApiVersion(getServiceVersion(msgCtx));
                }
            }

            // populate an empty sie with details from a new service event
            populateSIEDetails(msgCtx, sie);

            // For in-out and out-only exchanges, this is the response going to the client. The
            // response-out time is stamped before the response data is copied.
            if (finalPass) {
                LOG_RES.logger().trace("0201.0009", new Object[]{nameToLog, sie.getSessionId()});
                sie.setResponseOutMillis(new DateRange().now());
                populateResponseData(msgCtx, sie);

            } else {
                // this is the beginning of a request -- to the upstream or to internal service
                if (sie.requestInProgress()) {
                    LOG_RES.logger().trace("0201.0037", new Object[]{nameToLog, sie.getSessionId()});
                    // The request is leaving for the upstream or an internal service, so the
                    // request-out time and target address are recorded.
                    sie.setRequestOutMillis(new DateRange().now());

                    EndpointReference epr = msgCtx.getTo();
                    if (epr == null) {
                        LOG_RES.logger().warn("0201.0023", new Object[]{nameToLog});
                    } else {
                        sie.setTargetEPR(epr.getAddress());
                    }
                }

                /* we were awaiting the target - so finally we have the
                    response from the upstream
                 */
                else if (sie.awaitingTargetResponse()) {
                    // While awaiting the target, the request-out time is set only if it is still
                    // zero or negative. An earlier stamp is kept.
                    LOG_RES.logger().trace("0201.0037", new Object[]{sie.getApiId(), sie.getSessionId()});

                    // set request out if it was not set yet
                    if (sie.getRequestOutMillis() <= (long) 0) {
                        sie.setRequestOutMillis(new DateRange().now());
                    }
                    // pick up the EPR as well
                    EndpointReference epr = msgCtx.getTo();
                    if (epr == null) {
                        LOG_RES.logger().warn("0201.0023", new Object[]{nameToLog});
                    } else {
                        sie.setTargetEPR(epr.getAddress());
                    }
                } else {
                    // Any other state is logged as unexpected, with a dump of the event.
                    LOG_RES.logger().error("0201.0013", new Object[]{sie.getState().toString(), sie.dump()});
                }
            }
        } catch (PGException pgE) {
            // PGException propagates as an AxisFault. Other exceptions are only logged, and the
            // message continues.
            throw new AxisFault(pgE.getLocalizedMessage(), pgE);
        } catch (Exception t) {
            LOG_RES.logger().error("0201.0007",
                    new Object[]{PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx), invokeId, t.getMessage()},
                    t);
        }

        return InvocationResponse.CONTINUE;
    }

    /**
     * Unlike the fault handler, in-only exchanges are never published from here.
     */
    @Override
    public void flowComplete(MessageContext msgCtx) {
        super.flowComplete(msgCtx);
        if (!PgMenHandlerHelper.isModuleEngaged(msgCtx)) {
            return;
        }

        AxisOperation axisOperation = msgCtx.getAxisOperation();
        if (axisOperation != null) {
            String mep = axisOperation.getMessageExchangePattern();

            boolean ok2Publish = (!AuthHelper.isNonPrempScenario(msgCtx) &&
                    ("http://www.w3.org/ns/wsdl/in-out".equals(mep)
                            || "http://www.w3.org/ns/wsdl/out-only".equals(mep)));

            if (ok2Publish) {
                PgMenHandlerHelper.publishEvent(msgCtx);
            }
        }
    }

    /**
     * The response status code is recorded whenever a service is set. Everything after that
     * requires a "PGService" property on the context and returns silently without one.
     */
    public static void populateResponseData(MessageContext msgCtx, ServiceInvokeEvent sie)
            throws AxisFault {
        AxisService as = msgCtx.getAxisService();

        if (as == null) {
            return;
        }

        if (msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) != null) {
            int value = ((Integer) msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE)).intValue();
            sie.setResponseCode(Integer.toString(value));
        }

        Service service = (Service) msgCtx.getProperty("PGService");
        if (null == service) {
            return;
        }
        // Only the presence of this parameter is tested, not its value.
        Object rpk = service.getParameter("isLogInvocationPolicyActionExists");
        // copy the response payload into the event
        SOAPEnvelope env = msgCtx.getEnvelope();
        // The payload is built only when the log-invocation parameter exists or the tracer is
        // active. Otherwise payload, data size, headers and username stay as they were.
        if (env != null && (rpk != null || GatewayTracer.instance.get().isActive())) {
            String payload = null;
            if (msgCtx.isDoingREST()) {
                if (RESTUtil.isContentCached(msgCtx)) {
                    payload = RESTUtil.getAsStringFromCache(msgCtx);
                } else {
                    SOAPBody body = env.getBody();
                    if (body != null && body.getFirstElement() != null) {
                        payload = body.getFirstElement().toString();
                    }
                }
            } else {
                payload = Utils.getPayload(msgCtx, env);
            }

            if (GatewayTracer.instance.get().isActive()) {
                // The payload is copied into an effectively final local so that the tracer lambda
                // can capture it.
                String payloadFinal = payload;
                GatewayTracer.instance.get().response("payload", () -> payloadFinal, "clientRequestResponse");
            }

            int requestSize = sie.getTotalDataSize();
            // Example: a request total of 300 plus a 50-character response payload gives 350.
            sie.setTotalDataSize(requestSize + ((payload == null) ? 0 : payload.length()));

            // The first recorded response payload wins. The content type is stored and traced only
            // when the payload is stored.
            if (sie.getResponsePayload() == null) {
                sie.setResponsePayload(payload);
                String responseContentType = (String) msgCtx.getProperty("ContentType");
                sie.setResponseContentType(responseContentType);

                GatewayTracer.instance.get().response("payloadMimeType", () -> responseContentType, "clientRequestResponse");
            }
            Map<String, String> maskedResponseHeaders = HttpUtils.maskUnNecessaryTransportHeadersForSIE(HttpUtils.getResponseHeaders(msgCtx));
            sie.setResponseHeaders(maskedResponseHeaders);

            GatewayTracer.instance.get().response("headers", () -> {
                // The trace works on a copy, so masking Set-Cookie values does not alter the
                // header map stored on the event.
                Map<String, String> headers = new HashMap<>(maskedResponseHeaders);

                if (headers != null) {
                    headers.computeIfPresent("Set-Cookie", (k, v) -> "********************************");
                    headers.computeIfPresent("Set-Cookie".toLowerCase(), (k, v) -> "********************************");
                }

                return headers;
            }, "clientRequestResponse");

            ISUserManager userManager = (ISUserManager) ConfigProvider.getInstance().getBeanProvider().getBean("ISUserManager");
            try {
                // A failed user lookup is logged only at debug level and leaves the username
                // unset.
                sie.setUsername(userManager.getCurrentInvokingUser());
            } catch (Exception e) {
                LOG_RES.logger().debugString(() -> "Error in fetching user details");
            }

            // The guard keeps the trace arguments, which include the full payload, from being
            // built when trace logging is off.
            if (LOG_RES.logger().isTraceEnabled()) {
                LOG_RES.logger().trace("0201.0052",
                        new Object[]{sie.getSessionId(), VersioningUtils.getServiceNameWithVersion(as), payload});
            }
        }
    }
}
