/*
 * Static header helpers for mediators that deal with content encoding. They read one header from
 * the request headers, and read one header from, or remove Content-Encoding from, the map stored
 * under the TRANSPORT_HEADERS message property. Each step is logged with the message's correlation
 * ID. An absent map makes the helpers return null or do nothing.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.util.HttpUtils;
import com.zallador.pg.util.MessageContextUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

public abstract class CompressorBase extends AbstractMediator {

    final static PGLoggingResources LOG_RES = new PGLoggingResources(CompressorBase.class,
            PGLoggingResources.LoggingFacility.MEDIATORS);
    final static WmJournalLogger log = LOG_RES.logger();
    final static PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

    /**
     * The debug guard avoids computing the correlation ID when debug logging is off. The header is
     * removed from the same TRANSPORT_HEADERS map that getResponseHeader reads.
     */
    static void removeContentEncodingHeader(MessageContext synCtx) {
        if (log.isDebugEnabled()) {
            log.debug("0070.0078", pgUgen.getCorrelationIDFromMsgCntx(synCtx));
        }
        String key = "Content-Encoding";
        Map<String, String> headers = getResponseHeaders(synCtx);
        if (headers != null) {
            HttpUtils.removeHeader(headers, key);
        }
    }
    
    /**
     * Unchecked cast: the property is taken to be a String-to-String map.
     */
    private static Map<String, String> getResponseHeaders(MessageContext synCtx) {
        return (Map<String, String>) MessageContextUtils.getProperty(synCtx,
                "TRANSPORT_HEADERS");
    }
    
    /**
     * Returns null when the request header map is missing or empty, or when the header is not
     * found, since null is passed as the default value.
     */
    static String getRequestHeader(MessageContext synCtx, String name) {
        
        String value = null;
        
        Map<String, String> headers = HttpUtils.getRequestHeaders(synCtx);
        if (headers != null && !headers.isEmpty()) {
            value = HttpUtils.getHeaderValue(headers, name, null);
            log.trace("0070.0077", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(synCtx), value});
        }
        
        return value;
    }

    /**
     * Same lookup as getRequestHeader, but against the TRANSPORT_HEADERS map rather than the
     * request headers.
     */
    static String getResponseHeader(MessageContext synCtx, String name) {
        
        String value = null;
        
        Map<String, String> headers = getResponseHeaders(synCtx);
        if (headers != null && !headers.isEmpty()) {
            value = HttpUtils.getHeaderValue(headers, name, null);
            log.trace("0070.0077", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(synCtx), value});
        }
        
        return value;
    }
    
}
