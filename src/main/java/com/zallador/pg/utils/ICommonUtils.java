package com.zallador.pg.utils;

import com.zallador.pg.mediators.utils.RESTUtil;

import java.io.InputStream;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.context.MessageContext;

/**
 * The shared content utilities that the gateway registers as the "COMMON_UTILS" bean: whether an
 * axis2 message context holds its JSON content cached as a string, and how cached or streamed
 * content is built into XML. Implementations decide what counts as cached; building the content
 * is the same for all of them.
 */
public interface ICommonUtils {

    /**
     * Utility method to confirm if JSON content string is cached for a given axis2 message context
     *
     * @param axisCtx - the axis2 message context
     * @return boolean
     */
    boolean isContentCached(MessageContext axisCtx);

    /**
     * Builds the JSON cached in the message context into XML and returns the first element of the
     * body. Callers check {@link #isContentCached(MessageContext)} first.
     */
    default OMElement getFromCache(MessageContext axisCtx) throws Exception {
        return RESTUtil.getFromCache(axisCtx);
    }

    /**
     * Parses the stream as an XML document and returns it as the only child of the body of a new
     * SOAP 1.2 envelope.
     */
    default SOAPEnvelope getEnvelopeFromStream(InputStream is) throws Exception {
        return RESTUtil.getEnvelopeFromStream(is);
    }

    /**
     * Caches the message's content in the message context as a JSON string.
     */
    default void putToCache(MessageContext axisCtx) throws Exception {
        RESTUtil.putToCache(axisCtx);
    }
}
