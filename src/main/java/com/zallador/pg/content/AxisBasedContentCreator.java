package com.zallador.pg.content;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.utils.Utils;

import org.apache.axiom.om.OMOutputFormat;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.transport.MessageFormatter;
import org.apache.axis2.transport.TransportUtils;

/**
 * Builds gateway content only for REST Axis2 messages. Every other case returns NullContent rather
 * than null, so callers can always use the result.
 */
public class AxisBasedContentCreator {
	
	/**
	 * Creates the content and sets it on the context.
	 * 
	 * @param contentTypeFromConsumer The Content-Type header from the consumer
	 * @param msgCtx The Axis2 message context being used
	 * @return IContent object created
	 * @throws Exception
	 */
    public static IContent createContent(String contentTypeFromConsumer,
                                         MessageContext msgCtx) throws Exception {
        if (!msgCtx.isDoingREST()) {
            // set NullContent. We want to use IContent only for REST
            return new NullContent();
        }
        // A missing Content-Type or a form-encoded body gives NullContent before any bean lookup
        // or formatter work is done.
        if (contentTypeFromConsumer == null ||
                "application/x-www-form-urlencoded".equals(contentTypeFromConsumer)) {
            // IContent does not support this
            return new NullContent();
        }
        IContentFactory contentFactory = (IContentFactory)BeanConfigUtil.getInstance().getBean("contentFactory");
        AxisConfiguration configuration = msgCtx.getConfigurationContext().getAxisConfiguration();
        MessageFormatter messageFormatter = configuration.getMessageFormatter(contentTypeFromConsumer);
        
        // A Content-Type with no registered Axis2 formatter cannot be serialized, so it also gives
        // NullContent.
        if (messageFormatter == null) {
            // we don't know how to create this message. Return NullContent
            return new NullContent();
        }
        byte[] requestBytes = null;
        // A cached body is re-encoded in the gateway charset. Otherwise the formatter serializes
        // the message using the message's own charset.
        if (RESTUtil.isContentCached(msgCtx)) {
            // Content is already cached. Use the cache
            String jsonString = RESTUtil.getAsStringFromCache(msgCtx);                
            // get string value according to the API GW encoding type
            requestBytes = jsonString.getBytes(Utils.getAPIGatewayCharsetEncoding());
        } else {
            OMOutputFormat format = new OMOutputFormat();
            format.setCharSetEncoding(TransportUtils.getCharSetEncoding(msgCtx));
            requestBytes = messageFormatter.getBytes(msgCtx, format);
        }
        IContent content = contentFactory.createContent(contentTypeFromConsumer, requestBytes);
         
        // Only real content is stored under "pg.content". The NullContent returns above leave the
        // property untouched.
        msgCtx.setProperty("pg.content", content);
        return content;
    }


	
}
