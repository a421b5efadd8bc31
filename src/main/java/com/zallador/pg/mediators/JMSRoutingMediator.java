/*
 * Before handing the message to the standard Synapse send, copies the request's transport headers
 * into a list stored under HTTP_HEADERS on the Axis2 context. Reserved JMS header names are left
 * out, and the other names are rewritten into identifier-safe forms.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.builtin.SendMediator;

/**
 * The sole responsibility of this mediator is to relay the HTTP Headers after automatic routing as JMS properties.
 *
 */
public class JMSRoutingMediator extends SendMediator {

    /**
     * Standard JMS header field names. A request header with exactly one of these names, matching
     * case, is not copied.
     */
    protected static final List<String> INVALID_JMS_HEADERS = new ArrayList<>();

    static {
        INVALID_JMS_HEADERS.add("JMSMessageID");
        INVALID_JMS_HEADERS.add("JMSExpiration");
        INVALID_JMS_HEADERS.add("JMSRedelivered");
        INVALID_JMS_HEADERS.add("JMSTimestamp");
        INVALID_JMS_HEADERS.add("JMSDeliveryMode");
        INVALID_JMS_HEADERS.add("JMSPriority");
        INVALID_JMS_HEADERS.add("JMSReplyTo");
        INVALID_JMS_HEADERS.add("JMSDestination");
    }

    public JMSRoutingMediator() {
        super();

    }

    @Override
    public boolean mediate(MessageContext mc) {
        try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(JMSRoutingMediator.class.getSimpleName())) {
            // Other context types skip the header copy but are still sent.
            if (mc instanceof Axis2MessageContext) {
                // leaving out any JMS Property headers from the request which are not allowed as a prerequisite to routing through JMS

                org.apache.axis2.context.MessageContext axisCtx = ((Axis2MessageContext) mc).getAxis2MessageContext();

                List<Header> outHeaders = new ArrayList<>();

                Map<String, String> transportHeaders = HttpUtils.getRequestHeaders(mc);
                tracer.input("transportHeaders", () -> transportHeaders);
                for (Map.Entry<String, String> entry : transportHeaders.entrySet()) {
                    String headerKey = entry.getKey();
                    if (!INVALID_JMS_HEADERS.contains(headerKey)) {
                        // JMS property names must be valid Java identifiers, so dots, whitespace
                        // and hyphens are spelled out in that order. For example, X-Trace.Id
                        // becomes X-Trace_DOT_Id, then X_HYPHEN_Trace_DOT_Id.
                        String allowedHeader = headerKey.replaceAll("\\.", "_DOT_").replaceAll("\\s", "_SPACE_").replaceAll("\\-",
                                "_HYPHEN_");
                        Header header = new Header(allowedHeader, entry.getValue());
                        outHeaders.add(header);
                    }
                }
                tracer.output("httpHeaders", () -> outHeaders);
                // Replaces any earlier HTTP_HEADERS value; the list is built fresh for each
                // message.
                axisCtx.setProperty("HTTP_HEADERS", outHeaders);
            }
            // The send runs inside the try block, so the tracer closes only after the send
            // returns.
            return super.mediate(mc);
        }
    }
}
