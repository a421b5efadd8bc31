/*
 * Rejects a message whose incoming transport protocol is not in the configured list. mediate takes
 * the protocol from the RG handler when the connection is an RG connection and the extended
 * setting validateTransportProtocolAgainstEGPort is on; otherwise it takes it from the gateway
 * message context. It records inputs and the result on the tracer and throws a policy violation on
 * a mismatch. On success it copies the configured SOAP version onto the context.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IRGHandler;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.service.type.SupportedServiceTypes;

import java.util.List;

import org.apache.synapse.MessageContext;

@SupportedServiceTypes({
        ServiceType.SOAP,
        ServiceType.REST,
        ServiceType.ODATA,
        ServiceType.GRAPHQL})
public class EntryProtocolPolicy
        extends NamedAbstractMediator {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(EntryProtocolPolicy.class, ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);

    private List<String> supportedTransports;
    private String soapVersion;

    public EntryProtocolPolicy() {
    }

    public List<String> getSupportedTransports() {
        return supportedTransports;
    }

    public void setSupportedTransports(List<String> supportedTransports) {
        this.supportedTransports = supportedTransports;
    }

    @Override
    public boolean mediate(MessageContext synCtx) {
        // Bean looked up on every call; a null result falls through to the context's transport
        // name.
        IRGHandler rgHdl = (IRGHandler) ConfigProvider.getInstance().getBeanProvider().getBean("rgHandler");

        String incomingTransportName = "";
        LOG_RES.logger().debugString(() -> "Transport protocol policy validation started");

        boolean allowEGProtocolOnlyForTransportPolicy = BaseCommonUtils.getExtendedConfigurationBooleanValue("validateTransportProtocolAgainstEGPort");

        // All three conditions are needed to use the RG protocol. Otherwise a
        // GatewayMessageContext supplies the name, and any other context type leaves it at its
        // initial value.
        if (rgHdl != null && rgHdl.isRGConnection() && allowEGProtocolOnlyForTransportPolicy) {
            LOG_RES.logger().debugString(() -> "Setting incoming transport protocol for RG connection");
            incomingTransportName = rgHdl.getRGProtocol();
        } else if (synCtx instanceof GatewayMessageContext) {
            incomingTransportName = ((GatewayMessageContext) synCtx).getIncomingTransportName();
        }
        // Exact, case-sensitive String.equals match against the list entries.
        final boolean isIncomingTransportSupported = supportedTransports.contains(incomingTransportName);

        final String transport = incomingTransportName;
        GatewayTracer tracer = GatewayTracer.instance.get();
        // Traced only when a SOAP version is configured, and it reports the client's version
        // rather than the configured one.
        if (soapVersion != null) {
            tracer.input("SOAP version from client", () -> synCtx.isSOAP11() ? "SOAP 1.1" : "SOAP 1.2");
        }
        tracer.input("Transport protocol from client", () -> transport);
        tracer.output("Result", () -> isIncomingTransportSupported ? "SUCCESS" : "FAILURE");

        if (!isIncomingTransportSupported) {
            LOG_RES.logger().info("0101.0001");
            throw getPolicyViolationException(synCtx, this.getClass(), "0101.0001");
        }
        // Set only after the check passes; the value is null when no SOAP version is configured.
        synCtx.setProperty("pg:rest2soapversion", getSoapVersion());
        LOG_RES.logger().debugString(() -> "Transport protocol policy validation finished");
        return true;
    }

    public String getSoapVersion() {
        return soapVersion;
    }

    public void setSoapVersion(String soapVersion) {
        this.soapVersion = soapVersion;
    }
}
