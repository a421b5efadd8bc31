/*
 * Handles a message on the outgoing fault flow. It resolves the linked inbound request context and
 * the correlation ID, traces the fault payload and headers, and sets a default HTTP status from
 * the failure reason. It then counts SOAP metrics and fills the thread's current service invoke
 * event with identity, scope, timing and response details. A context property marks each message
 * as processed so that later passes return early. flowComplete publishes the event for in-out and
 * out-only exchanges, and for in-only exchanges only when the message is a fault, and never when
 * AuthHelper.isNonPrempScenario returns true.
 */
package com.zallador.pg.pgmen.axis2;

import com.zallador.apigateway.runtime.umc.ISUserManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.metrics.SOAPMetrics;
import com.zallador.pg.pgmen.BaseAnalyticsManager;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PgMenHandlerHelper;
import com.zallador.pg.pgmen.RuntimeScope;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.util.DateRange;
import com.zallador.pg.util.AuthHelper;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.utils.Utils;
import com.zallador.pg.utils.VersioningUtils;

import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.soap.SOAP11Constants;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.lang.StringUtils;

public class PgMenOutgoingFaultHandler extends BasePgMenHandler {
    public PgMenOutgoingFaultHandler() {
        super();
    }

    @Override
    public InvocationResponse invoke(MessageContext msgCtx) throws AxisFault {
        if (!PgMenHandlerHelper.isModuleEngaged(msgCtx))
            return InvocationResponse.CONTINUE;

        // Returns early when this handler has already marked the outgoing context. The marker is
        // set further down, before the metrics and event work, so a second pass over the same
        // message does not repeat them.
        if (msgCtx.getProperty("outgoingFaultHandlerProcessed") != null && checkFaultProcessed(msgCtx)) {
            return InvocationResponse.CONTINUE;
        }
        // Starts from the outgoing context and switches to the linked inbound request context when
        // one exists. This is why request-side data, metrics and the policy-error flag are applied
        // to the request context.
        MessageContext inMsgCtx = msgCtx;
        Object inMsgCtxProperty = msgCtx.getProperty("axis2.inMsgContext");
        String correlationId = (String) msgCtx.getProperty("MedCorrelationID");

        if (inMsgCtxProperty != null) {
            inMsgCtx = (MessageContext) inMsgCtxProperty;
            // The inbound context can carry the marker from an earlier fault pass made through a
            // different outgoing context. Such a message is skipped too.
            if (inMsgCtx.getProperty("outgoingFaultHandlerProcessed") != null && checkFaultProcessed(inMsgCtx)) {
                return InvocationResponse.CONTINUE;
            }

            // When an inbound context exists, its correlation ID replaces the local value, even if
            // it is empty. It is copied onto the outgoing context only when it is non-empty, so an
            // existing outgoing value is not overwritten with a blank.
            correlationId = (String) inMsgCtx.getProperty("MedCorrelationID");
            if (StringUtils.isNotEmpty(correlationId)) {
                msgCtx.setProperty("MedCorrelationID", correlationId);
            }
        } else {
            if (StringUtils.isEmpty(correlationId)) {
                // Without an inbound context, a missing ID is generated and then read back from
                // the "MedCorrelationID" property.
                initCorrelationID(msgCtx);
                correlationId = (String) msgCtx.getProperty("MedCorrelationID");
            }
        }

        ServiceInvokeEvent serviceInvokeEvent = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
        if (serviceInvokeEvent != null) {
            serviceInvokeEvent.setCorrelationID(correlationId);
            // Request payload, content type and headers are read from the inbound context when
            // available, and only for fields that the event lacks.
            setMissingRequestSIE(serviceInvokeEvent, inMsgCtx);
        }

        if (GatewayTracer.instance.get().isActive()) {
            // The tracer receives suppliers, not computed values.
            GatewayTracer.instance.get().response("payload", () -> Utils.getPayload(msgCtx, msgCtx.getEnvelope()), "clientRequestResponse");
            GatewayTracer.instance.get().response("headers", () -> {
                Map<String, String> headers = HttpUtils.maskUnNecessaryTransportHeadersForSIE(HttpUtils.getRequestHeaders(msgCtx));
                if (headers != null) {
                    // Set-Cookie is masked under both spellings because the header map may hold
                    // either key and its lookup can be case-sensitive.
                    headers.computeIfPresent("Set-Cookie", (k, v) -> "********************************");
                    headers.computeIfPresent("Set-Cookie".toLowerCase(), (k, v) -> "********************************");
                }

                return headers;
            }, "clientRequestResponse");
        }
        // The marker is set before status defaulting and event work, so a re-entry into this
        // handler for the same context stops at the check near the top.
        msgCtx.setProperty("outgoingFaultHandlerProcessed", Boolean.TRUE);
        setCallBackHandler(msgCtx);
        Exception faultReason = msgCtx.getFailureReason();

        // default the HTTP status code when none is set: 400 for sender faults, 500 otherwise
        if (msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) == null) {
            // Example: an AxisFault whose fault code is the sender code of SOAP 1.1 or SOAP 1.2
            // gets status 400, and any other fault code gets 500. Only AxisFault reasons set
            // "runtime.policy.error" to "true", and that flag goes on the inbound context.
            if (faultReason instanceof AxisFault) {
                QName faultCode = ((AxisFault) faultReason).getFaultCode();
                if (SOAP12Constants.QNAME_SENDER_FAULTCODE.equals(faultCode)
                        || SOAP11Constants.QNAME_SENDER_FAULTCODE.equals(faultCode)) {
                    msgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 400);
                } else {
                    msgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 500);
                }

                inMsgCtx.setProperty("runtime.policy.error", Boolean.TRUE.toString());
            }
            /*
               Scenario for any other faults other than the AxisFault .Send 500 .
        	 */
            else {
                // A null failure reason also ends up here, so the status defaults to 500 even when
                // there is no exception at all.
                msgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 500);
            }

            // The status message is set only inside the branch where no status code was present. A
            // status code that was already set therefore leaves the message untouched.
            if (faultReason != null) {
                msgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, faultReason.getMessage());
            }
        }

        if (faultReason != null) {
            processServiceFault(msgCtx);
        }

        // Metrics are counted against the inbound context. This happens before the engagement
        // check below, so they are recorded even when event bookkeeping is skipped.
        SOAPMetrics.countMetrics(inMsgCtx, getPGService(inMsgCtx));

        if (!isModuleEngaged(msgCtx)) {
            return InvocationResponse.CONTINUE;
        }

        //get the id of the thread to track events across a flow
        String invokeId = String.valueOf(Thread.currentThread().getId());
        // The Cookie property is used only as the session value in the final-pass trace log.
        String sessionId = (String) msgCtx.getProperty("Cookie");

        // which service is this?
        String serviceDisplayName = getServiceDisplayName(msgCtx);
        String serviceName = getServiceName(msgCtx);
        String nameToLog = VersioningUtils.getServiceNameWithVersion(msgCtx.getAxisService());

        // sanity : how can we not have the service?
        if (serviceDisplayName == null) {
            LOG_RES.logger().error("0201.0017", new Object[]{invokeId});
            return InvocationResponse.CONTINUE;
        }

        // sanity : how can we not have an operation?
        AxisOperation axisOperation = msgCtx.getAxisOperation();
        if (axisOperation == null) {
            LOG_RES.logger().error("0201.0042", new Object[]{nameToLog});
            return InvocationResponse.CONTINUE;
        }

        // is this the last servicing for this service?
        String mep = axisOperation.getMessageExchangePattern();
        //get the current service invoke event and populate (new one if transition false)
        ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();

        // When no event is held for this thread, PgMenCreateEventHandler is run on this context
        // and the holder is read again. Both a failure and an empty result end the handler with
        // CONTINUE, so the fault flow is never broken by event creation.
        if (sie == null) {
            // Create an SIE if none exists yet.
            try {
                LOG_RES.logger().trace("0201.0010", new Object[]{nameToLog, mep});
                PgMenCreateEventHandler createHandler = new PgMenCreateEventHandler();
                createHandler.invoke(msgCtx);
                sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
            } catch (Exception t) {
                LOG_RES.logger().error("0201.0004", new Object[]{nameToLog, t.getMessage()}, t);
                return InvocationResponse.CONTINUE;
            }

            if (sie == null) {
                LOG_RES.logger().error("0201.0005", new Object[]{nameToLog});
                return InvocationResponse.CONTINUE;
            }
        }

        try {
            //the invoke id is not the same? - very odd
            if (!invokeId.equals(sie.getInvocationId())) {
                // An invocation-ID mismatch is only logged, and processing of the event continues.
                LOG_RES.logger().error("0201.0016",
                        new Object[]{serviceDisplayName, invokeId, sie.getApiId(), sie.getInvocationId()});
            }

            if (faultReason != null) {
                sie.setServiceFault(true);
                sie.setFaultReason(faultReason);
            }

            // populate an empty sie with details from a new service event
            if (sie.getApiId() == null) {
                // Identity fields are filled only when empty, so values set on the request path
                // take precedence.
                sie.setApiId(serviceName);
            }
            if (sie.getApiName() == null) {
                sie.setApiName(serviceDisplayName);
            }
            if (sie.getApiVersion() == null) {
                sie.setApiVersion(getServiceVersion(msgCtx));
            }
            if (sie.getApiId() == null) {
                sie.setApiId(serviceName);
            }
            if (sie.getScope() == null) {
                // The default scope is built from the service name and the operation's QName
                // string. No third scope value is given.
                RuntimeScope scope = new RuntimeScope(serviceName, axisOperation.getName().toString(), null);
                sie.setScope(scope);
            }

            // For in-out or out-only exchanges this outgoing message is the last leg, so only the
            // response-out time is stamped. In-only and other patterns fall through to the branch
            // driven by event state.
            boolean finalPass = "http://www.w3.org/ns/wsdl/in-out".equals(mep) || "http://www.w3.org/ns/wsdl/out-only".equals(mep);

            // update native data
            populateSIEDetails(msgCtx, sie);
            // update response metadata (response)
            populateResponseData(msgCtx, sie);
            BaseAnalyticsManager.updateNativeResponsePayloadSOAP(sie);

            if (finalPass) {
                LOG_RES.logger().trace("0201.0038", new Object[]{nameToLog, sessionId});
                sie.setResponseOutMillis(new DateRange().now());
            } else {
                // this is the beginning of a request
                if (sie.requestInProgress()) {
                    LOG_RES.logger().trace("0201.0039", new Object[]{sie.getApiId(), sie.getSessionId()});

                    // If the request is still in progress, the fault arose before a response came
                    // back. The request-out time and the target address are recorded here in place
                    // of a normal outgoing pass.
                    sie.setRequestOutMillis(new DateRange().now());
                    EndpointReference epr = msgCtx.getTo();
                    if (epr == null) {
                        LOG_RES.logger().warn("0201.0023", new Object[]{nameToLog});
                    } else {
                        sie.setTargetEPR(epr.getAddress());
                    }

                }
                // otherwise -- this is response from the upstream
                else if (sie.responseInProgress()) {
                    LOG_RES.logger().trace("0201.0009", new Object[]{nameToLog, sie.getSessionId()});
                    sie.setResponseOutMillis(new DateRange().now());
                } else if (!msgCtx.isFault()) {
                    LOG_RES.logger().error("0201.0013", new Object[]{sie.getState().toString(), sie.dump()});
                }
            }
        } catch (PgMenException pgE) {
            // Only PgMenException propagates, wrapped as an AxisFault. Any other exception is
            // logged with the correlation ID and the flow continues.
            throw new AxisFault(pgE.getLocalizedMessage(), pgE);
        } catch (Exception t) {
            String correlationIDFromMsgCntx = PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx);
            LOG_RES.logger().error("0201.0007", new Object[]{correlationIDFromMsgCntx, invokeId, t.getMessage()}, t);
        }

        return InvocationResponse.CONTINUE;
    }

    /**
     * Copies the response onto the event only once: when a service is set and no response payload
     * has been recorded yet. It fills the status code, payload, content type, masked headers, data
     * size and invoking user.
     */
    private void populateResponseData(MessageContext msgCtx, ServiceInvokeEvent sie)
            throws AxisFault {
        AxisService as = msgCtx.getAxisService();

        if ((as != null) && (sie.getResponsePayload() == null)) {
            if (msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) != null) {
                // The cast expects an Integer. The statuses this handler sets itself, 400 and 500,
                // are Integers.
                int value = ((Integer) msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE)).intValue();
                sie.setResponseCode(Integer.toString(value));
            }

            // copy the response payload into the event
            String payload = null;
            SOAPEnvelope env = msgCtx.getEnvelope();
            if (env != null) {
                // For REST, cached content is preferred over the body's first element serialised
                // as a string. For SOAP, the whole payload comes from Utils.getPayload.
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
            }

            sie.setResponsePayload(payload);
            sie.setResponseContentType(
                    (String) msgCtx.getProperty("ContentType"));
            sie.setResponseHeaders(HttpUtils.maskUnNecessaryTransportHeadersForSIE(HttpUtils.getResponseHeaders(msgCtx)));

            int requestSize = sie.getTotalDataSize();
            // The response length is added to the running size. Example: a request total of 120
            // plus an 80-character payload gives 200, while a null payload adds 0.
            sie.setTotalDataSize(requestSize + ((payload == null) ? 0 : payload.length()));

            ISUserManager userManager = (ISUserManager) ConfigProvider.getInstance().getBeanProvider().getBean("ISUserManager");
            try {
                // A failure to look up the user is logged only at debug level, and the username is
                // left unset.
                sie.setUsername(userManager.getCurrentInvokingUser());
            } catch (Exception e) {
                LOG_RES.logger().debugString(() -> "Error in fetching user details");
            }
        }
    }

    /**
     * Publishes the event after the flow. Example: an in-only fault is published, while an in-only
     * non-fault message, or any message where isNonPrempScenario returns true, is not.
     */
    @Override
    public void flowComplete(MessageContext msgCtx) {
        super.flowComplete(msgCtx);
        if (!PgMenHandlerHelper.isModuleEngaged(msgCtx)) {
            return;
        }

        if (msgCtx.getAxisOperation() == null) {
            logNoOperation(msgCtx);
        } else {
            String mep = msgCtx.getAxisOperation().getMessageExchangePattern();

            boolean ok2Publish = (!AuthHelper.isNonPrempScenario(msgCtx) &&
                    ("http://www.w3.org/ns/wsdl/in-out".equals(mep)
                            || "http://www.w3.org/ns/wsdl/out-only".equals(mep)
                            || ("http://www.w3.org/ns/wsdl/in-only".equals(mep) && msgCtx.isFault())));

            if (ok2Publish) {
                PgMenHandlerHelper.publishEvent(msgCtx);
            }
        }
    }

    /**
     * Returns true only when the marker property holds Boolean true. An absent property yields
     * false.
     */
    private boolean checkFaultProcessed(MessageContext msgCtx) {
        Boolean isFaultProcessed = (Boolean) msgCtx.getProperty("outgoingFaultHandlerProcessed");
        return (isFaultProcessed != null && isFaultProcessed);
    }

    /**
     * Fills request payload, content type and headers only when they are blank. Setting the
     * payload also resets the total data size to the payload length, which becomes the base that
     * populateResponseData later adds to.
     */
    public void setMissingRequestSIE(ServiceInvokeEvent serviceInvokeEvent, MessageContext msgCtx) {
        if (CollectionUtils.isBlank(serviceInvokeEvent.getRequestPayload())) {
            String payload = Utils.getPayload(msgCtx, msgCtx.getEnvelope());
            serviceInvokeEvent.setRequestPayload(payload);
            serviceInvokeEvent.setTotalDataSize(payload == null ? 0 : payload.length());
        }

        if (CollectionUtils.isBlank(serviceInvokeEvent.getRequestContentType())) {
            serviceInvokeEvent.setRequestContentType((String) msgCtx.getProperty("ContentType"));
        }

        if (serviceInvokeEvent.getRequestHeaders() == null || serviceInvokeEvent.getRequestHeaders().isEmpty()) {
            serviceInvokeEvent.setRequestHeaders(HttpUtils.maskUnNecessaryTransportHeadersForSIE(HttpUtils.getRequestHeaders(msgCtx)));
        }
    }
}
