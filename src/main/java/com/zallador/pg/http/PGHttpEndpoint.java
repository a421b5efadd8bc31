/*
 * Routes an outgoing message to the transport that the transport manager's map holds under a
 * protocol name. send first looks up the transport named by the endpoint, which is either a
 * synthetic JMS endpoint or the one stored in pg.endPoint. If nothing is registered under that
 * name, send derives the protocol from the processed endpoint URL, records the URL and protocol
 * for tracing, and looks the transport up again. A missing manager, URL or transport ends in the
 * downtime exception, so the manager must be set before send is called.
 */
package com.zallador.pg.http;

import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.endpoints.DelegatorEndpoint;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.config.endpoints.address.IEndpointHandler;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.transports.APIGatewayTransport;
import com.zallador.pg.transports.ITransportManager;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import org.apache.synapse.MessageContext;
import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.endpoints.EndpointDefinition;

/**
 * Picks the transport registered under the endpoint's protocol and hands the message to it. If no
 * transport can be found, it raises the downtime exception.
 */
public class PGHttpEndpoint implements IEndpointHandler {

    public static final String BEAN_NAME = "pgHttpEndpointHandler";
    private ITransportManager transportManager;

    /**
     * Static, so every instance shares one logger from the ROUTING facility; the same resources
     * are passed to each downtime exception.
     */
    private static ILoggingResources logResource = ConfigProvider.getInstance()
            .getLoggingProvider()
            .getLoggingResources(PGHttpEndpoint.class, ILoggerProvider.LoggingFacility.ROUTING);
    private static ILogger logger = logResource.logger();

    /**
     * Leaves transportManager null, so every send raises downtime until setTransportManager
     * supplies a manager.
     */
    public PGHttpEndpoint() {}

    public PGHttpEndpoint(ITransportManager transportManager) {
        this.transportManager = transportManager;
    }

    @Override
    public void send(MessageContext msgCtx) {
        if (transportManager == null) {
            BaseUtils.throwDowntimeException(msgCtx, logResource);
            // The return stops the send here in case the downtime call returns instead of
            // throwing.
            return;
        }
        String transport = null;
        BaseEndpoint endpoint = null;
        if (msgCtx.getProperty("JMS_ENDPOINT") != null) {
            transport = "jms";
            endpoint = new DelegatorEndpoint();
            endpoint.setHttpMethod(MethodType.GET);
            EndpointDefinition definition = new EndpointDefinition();
            definition.setAddress("jms://");
            endpoint.setDefinition(definition);
        } else {
            // Expects pg.endPoint to be set whenever JMS_ENDPOINT is absent; a null endpoint fails
            // on the next line.
            endpoint = (BaseEndpoint) msgCtx.getProperty("pg.endPoint");
            transport = endpoint.getTransport();

            // Mock APIs declared with the "apigateway" transport are sent over plain "http"
            // instead.
            if ("apigateway".equals(transport) && BaseUtils.isMockAPI(msgCtx)) {
                transport = "http";
            }
        }
        // This first lookup uses the endpoint's declared transport name, or the adjusted name for
        // mocks and JMS.
        APIGatewayTransport apiGatewayTransport =
                transportManager.getTransportMap().get(transport);
        if (logger.isTraceEnabled()) {
            logger.traceString("******************************");
            logger.traceString("PGHttpEndpoint.send to endpoint: " + endpoint);
            logger.traceString("******************************");

        }

        if (apiGatewayTransport != null) {
            apiGatewayTransport.send(msgCtx, endpoint);
        } else {
            // Fallback path: the endpoint's address is processed against the message, and the
            // result is stored as the native URL even when it is null.
            String url = RuntimeHttpUtils.getProcessedURL(msgCtx, endpoint.getEndpoint(msgCtx));
            ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
            if (sie != null) {
                sie.setNativeURL(url);
            }
            if (url == null) {
                BaseUtils.throwDowntimeException(msgCtx, logResource);
            } else if (!url.contains("://")) {
                // Outside mock APIs, a URL without a scheme raises downtime; for a mock API the
                // protocol is guessed below.
                if (!BaseUtils.isMockAPI(((GatewayMessageContext) msgCtx).getService())) {
                    BaseUtils.throwDowntimeException(msgCtx, logResource);
                }
                // Without "://" the scheme is guessed from the URL prefix, and anything other than
                // apigateway or https becomes "http".
                if (url.startsWith("apigateway")) {
                    transport = "apigateway";
                } else if (url.startsWith("https")) {
                    transport = "https";
                } else {
                    transport = "http";
                }
            } else {
                transport = url.substring(0, url.indexOf("://"));
            }
            // Copy into an effectively final local, because transport is reassigned and the lambda
            // cannot capture it.
            String transportProtocol = transport;
            GatewayTracer.instance.get().input("Transport Protocol", () -> transportProtocol);
            apiGatewayTransport =
                    transportManager.getTransportMap().get(transport);
            // Unlike the earlier trace, this call has no isTraceEnabled guard, so the message
            // string is built on every fallback send.
            logger.traceString("send with apiGatewayTransport: " + apiGatewayTransport);

            if (apiGatewayTransport != null) {
                apiGatewayTransport.send(msgCtx, endpoint);
            } else {
                // A second failed lookup, by the URL-derived protocol, also ends in downtime.
                BaseUtils.throwDowntimeException(msgCtx, logResource);
            }

        }
    }

    @Override
    public void initEndpoint(final Endpoint endpoint) {
        // Only DelegatorEndpoint instances need initialisation; other endpoint types are left
        // untouched.
        if (endpoint instanceof DelegatorEndpoint) {
            ((DelegatorEndpoint) endpoint).init();
        }
    }

    public ITransportManager getTransportManager() {
        return transportManager;
    }

    /**
     * Lets a manager be supplied after no-arg construction; send reads the field on each call.
     */
    public void setTransportManager(ITransportManager mgr) {
        transportManager = mgr;
    }

}
