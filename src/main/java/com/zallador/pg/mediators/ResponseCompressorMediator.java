package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;

import org.apache.axis2.client.Options;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

/**
 * Mediator class for implementing GZIP compression for outgoing message
 */
@SupportedServiceTypes({ServiceType.SOAP,
        ServiceType.REST_IN_SOAP_STACK,
        ServiceType.REST,
        ServiceType.ODATA})
public class ResponseCompressorMediator extends CompressorBase {

    /**
     * Actual logic of the mediator goes here.
     *
     * @param synCtx The current message
     * @return Pass the Message to the next part of the engine or whichever
     * component has to deal with it.
     */
    public boolean mediate(final MessageContext synCtx) {

        try {

            String acceptEncodingType = getRequestHeader(synCtx, "Accept-Encoding");
            String responseEncodingType = getResponseHeader(synCtx, "Content-Encoding");

            if (acceptEncodingType != null)     //Response compression is requested.
            {
                // Only an Accept-Encoding of exactly "*" qualifies; a value that lists gzip leaves
                // the response as it is.
                if (!acceptEncodingType.contains("gzip") && acceptEncodingType.equals("*")) {
                    // Compression is flagged only when the backend response is already
                    // gzip-encoded.
                    if (responseEncodingType != null && responseEncodingType.equals("gzip")) processGZIP(synCtx);
                }
            } else {
                // With no Accept-Encoding on the request, any Content-Encoding is removed from the
                // response.
                if (responseEncodingType != null) { //Remove the Content-Encoding header
                    removeContentEncodingHeader(synCtx);
                }
            }

        } catch (Exception e) {
            // A failure is only logged at debug level; the message always continues.
            log.debug("0070.0075", pgUgen.getCorrelationIDFromMsgCntx(synCtx), e);
        }

        return true;
    }

    /**
     * Process GZIP compression
     *
     * @param synCtx
     */
    private static void processGZIP(final MessageContext synCtx) {

        if (synCtx instanceof Axis2MessageContext) {

            final org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext) synCtx)
                    .getAxis2MessageContext();
            Options options = mc.getOptions();

            // Options are created when absent so that the flag has a place to live.
            if (options == null) {
                options = new Options();
                mc.setOptions(options);
            }

            options.setProperty("gzipResponse", Boolean.TRUE);
        } else {
            // Contexts that are not Axis2 carry the flag as a message property instead.
            synCtx.setProperty("gzipResponse", Boolean.TRUE);
        }
    }
}
