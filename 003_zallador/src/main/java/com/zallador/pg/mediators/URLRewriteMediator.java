package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.config.endpoints.EndpointUtil;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.GZipUtil;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * This mediator meant to run after invoke call and it does correction of URL
 * pointing to itself in response
 */
@SupportedServiceTypes( {ServiceType.ODATA} )
public class URLRewriteMediator extends AbstractMediator
{
    protected static final PGLoggingResources LOG_RES =
            new PGLoggingResources(URLRewriteMediator.class, ILoggerProvider.LoggingFacility.ROUTING);

    @Override
    public boolean mediate(MessageContext msgContext)
    {
        try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(URLRewriteMediator.class.getSimpleName()))
        {
            LOG_RES.logger().debugString(() -> "URL rewriting started");

            if(msgContext instanceof RestMessageContext)
            {
                RestMessageContext restMsgCntx = (RestMessageContext)msgContext;

                try
                {
                    // A missing body raises PGException "0050.0028" after logging that rewriting
                    // has finished.
                    if(!correctMetadataLinkInContent(restMsgCntx))
                    {
                        LOG_RES.logger().debugString(() -> "URL rewriting finished");

                        throw new PGException(
                                URLRewriteMediator.class, "0050.0028");
                    }
                }
                catch(IOException e)
                {
                    // An IOException from unzipping or zipping is only printed; the body stays
                    // unchanged and mediation still returns true.
                    e.printStackTrace();
                }
            }

            LOG_RES.logger().debugString(() -> "URL rewriting finished");

            return true;
        }

    }

    /**
     * Retrieve body from context
     * 
     * @param message {@link RestMessageContext} object
     * @return body as byte array or null in case of no body
     */
    private byte[] getHttpResponseBody(RestMessageContext message)
    {
        byte[] body = null;

        // Exception message text takes priority over the response content and is encoded as UTF-8.
        String text = (String)message.getProperty("exception.message.text");
        if(text != null)
        {
            body = text.getBytes(StandardCharsets.UTF_8);
        }
        else if(message.getResponseContent() != null)
        {
            if(message.getResponseContent().getContent() != null)
            {
                Object content = message.getResponseContent().getContent();
                // Content that is not a byte array yields null and is treated as no body.
                if(content instanceof byte[])
                {
                    body = (byte[])content;
                }
            }
        }

        return body;
    }

    /**
     * Removes the native service URL from the response body, unzipping and
     * zipping the body again if it is gzip encoded.
     * 
     * @param msgContext {@link RestMessageContext} object
     * @return false if there is no response body, true otherwise
     * @throws IOException
     */
    private boolean correctMetadataLinkInContent(RestMessageContext msgContext) throws IOException
    {
        byte[]  responseBody     = getHttpResponseBody(msgContext);
        if(responseBody == null)
        {
            return false;
        }
        boolean gzipped = false;
        Map<String, String> responseHttpHeaders = HttpUtils.getResponseHeaders(msgContext);

        String contentEncoding = HttpUtils.getHeaderValue(responseHttpHeaders, "Content-Encoding", "");
        // A substring match, so any Content-Encoding value containing "gzip" is treated as
        // compressed.
        if(contentEncoding.contains("gzip"))
        {
            responseBody = GZipUtil.gunzip(responseBody);
            gzipped = true;
        }

        // The body is decoded as UTF-8 whatever charset the response declares.
        String bodyText = new String(responseBody, StandardCharsets.UTF_8);
        bodyText = removeServiceUrlfromResponseBody(msgContext, bodyText);

        // now gzip again if needed
        byte[] responseUpdated = bodyText.getBytes(StandardCharsets.UTF_8);
        if(gzipped)
        {
            responseUpdated = GZipUtil.gzip(responseUpdated);
        }

        // The body is recompressed only if it arrived compressed, so it keeps matching the
        // Content-Encoding header.
        if(msgContext.getResponseContent() != null)
        {
            msgContext.getResponseContent().setContent(responseUpdated);
        }

        return true;
    }

    /**
     * Removes the native service url from the response body so that
     * links in it become relative
     */
    private String removeServiceUrlfromResponseBody(MessageContext msgContext, String bodyText)
    {
        // native service url
        BaseEndpoint endPoint     = (BaseEndpoint)MessageContextUtils
                .getProperty(msgContext, "pg.endPoint");
        // If there is no native URL, the body is returned unchanged.
        String          serviceURL = EndpointUtil.getNativeURL(msgContext, endPoint);

        if(serviceURL == null)
        {
            return bodyText;
        }
        bodyText = StringUtils.replace(bodyText, serviceURL, "");

        // Process both http and https urls to avoid url missing from protocol
        // difference
        if(serviceURL.startsWith("https:"))
        {
            // A URL with neither scheme prefix is replaced twice with the same string, so the
            // second pass does nothing.
            serviceURL = serviceURL.replaceFirst("https:", "http:");
        }
        else if(serviceURL.startsWith("http:"))
        {
            serviceURL = serviceURL.replaceFirst("http:", "https:");
        }
        bodyText = StringUtils.replace(bodyText, serviceURL, "");

        return bodyText;
    }

}
