/*
 * Enforces a per-consumer admission check on each message. The mediator reads a policy gateway
 * object from the message context and uses the identified application's ID as the consumer. It
 * copies the application's name and ID into the current service invoke event, then asks the
 * gateway whether that consumer may proceed. A refusal becomes HTTP status properties on the
 * context followed by a rejection exception; every other path returns true so the chain continues.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.policy.RejectionDetails;
import com.zallador.pg.pgmen.policy.ServiceInvokeGateway;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.MessageContext;

public class EnforcingMediator
        extends NamedAbstractMediator {

    /**
     * Logging resources for the IAM facility, shared by all instances; the class loader and bundle
     * name below are both taken from it.
     */
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(EnforcingMediator.class, ILoggerProvider.LoggingFacility.IAM);
    protected static final ClassLoader CLASS_LOADER = LOG_RES.loader();
    private String displayName;
    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

    protected String getBundleName() {
        return LOG_RES.bundleName();
    }

    @Override
    public boolean mediate(MessageContext synCtx) {
        // Try-with-resources closes the tracer even when a rejection exception leaves the method.
        try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(EnforcingMediator.class.getSimpleName())) {
            LOG_RES.logger().debugString(() -> "IAM policy validation started");
            boolean reqCanProceed = true;
            String consumerName = null;
            ServiceInvokeGateway gateway = this.extractGateway(synCtx);

            // With no gateway on the context there is nothing to enforce, so the message passes
            // unchecked.
            if (gateway != null) {
                // store application name and id in ServiceInvokeEvent
                Application identifiedApplication = (Application) synCtx.getProperty("gateway.identifiedApplication");
                if (identifiedApplication != null) {
                    ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
                    sie.setApplicationName(identifiedApplication.getName());
                    sie.setApplicationId(identifiedApplication.getApplicationID());
                    consumerName = identifiedApplication.getApplicationID();
                }

                // Effectively final copy so the tracer's supplier lambda can capture the consumer
                // name.
                final String consumer = consumerName;
                tracer.input("consumerName", () -> consumer);
                // A null or empty consumer, meaning no identified application, skips the check and
                // the request is allowed.
                if (CollectionUtils.neitherNullNorEmpty(consumerName)) {
                    reqCanProceed = gateway.requestCanProceed(consumerName);

                    if (log.isTraceEnabled()) {
                    }
                } else {
                    if (log.isTraceEnabled()) {
                    }
                }

                // Fault properties are written to the context before throwing, so they are already
                // present when the exception propagates.
                if (!reqCanProceed) {
                    RejectionDetails rejectDetails = gateway.getRejectionDetails();
                    this.registerFaultCode(rejectDetails.getFailureCode(), synCtx);

                    if (log.isTraceEnabled()) {
                    }

                    throw createException(rejectDetails);
                }
            } else {
                if (log.isTraceEnabled()) {
                }
            }

            LOG_RES.logger().debugString(() -> "IAM policy validation finished");
            return true;
        }
    }

    /**
     * Passes the gateway's alert message as the only parameter of message "0201.0015" in a
     * rejected-request exception, which the caller throws.
     */
    private RuntimeException createException(RejectionDetails inDetails) {
        Object[] params = new Object[]{inDetails.getAlertMessage()};
        return IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.REJECTED_REQUEST_EXCEPTION, this.getClass(), "0201.0015", params);
    }

    /**
     * Needs a GatewayMessageContext and a decimal failure code; for "503" the status code property
     * becomes 503 and the status message is "0201.0054" filled with "503". A non-numeric code
     * makes Integer.valueOf throw NumberFormatException.
     */
    private void registerFaultCode(String inFailureCode, MessageContext inMsgCtx) {
        final GatewayMessageContext gatewayMessageContext = (GatewayMessageContext) inMsgCtx;
        gatewayMessageContext.setFailureReason(null);
        gatewayMessageContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, Integer.valueOf(inFailureCode));
        gatewayMessageContext.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, LOG_RES.getLocalizedMessage("0201.0054", new Object[]{inFailureCode}));
        gatewayMessageContext.setProperty("pg.throttle.result", Boolean.TRUE);
    }

    /**
     * Returns null when the property is absent, which mediate treats as nothing to enforce.
     */
    private ServiceInvokeGateway extractGateway(MessageContext inSynMsgCtx) {
        return (ServiceInvokeGateway) ((GatewayMessageContext) inSynMsgCtx).getProperty("pgmen.service.invoke.gateway");
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

}
