package com.zallador.pg.axisfree;

import com.zallador.mediator.api.MediatorRuntimeFacade;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;
import com.zallador.pg.util.HttpUtils;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * This class is a helper class used by the PG Axis Free sending and receiving components to configure the
 * information used to serialize and deserialize rest messages at endpoints.
 * <p>
 * This class determines what serializers and formatters to use by inspecting the message direction, HTTP content type
 * and HTTP method values.
 * </p>
 */
public class PGMessageSerializationHandlerAxisFree
{
    //
    // Class attributes
    //

    protected static final PGLoggingResources LOG_RES =
            new PGLoggingResources(PGMessageSerializationHandlerAxisFree.class, PGLoggingResources.LoggingFacility.MED_INSEQMSG);
    protected static final WmJournalLogger logger = LOG_RES.logger();
    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator(); 

    //
    // Instance attributes
    //

    private String builderTypeSpecified = null;
    /**
     * These fields carry state from one call to the next. The save methods must run before the
     * matching set methods read them.
     */
    private String httpMethodFromConsumer = null;
    private String contentTypeFromConsumer = null;
    // savedServiceResponseContext
    private String contentTypeFromProvider = null;
    // savedProviderRequestContext
    private String httpMethodToProvider = null;
    private String acceptFromConsumer = null;
    // misc
    private String initialRequestSideFormatter = null;
    private String finalRequestSideFormatter = null;
    private String initialResponseSideFormatter = null;
    private String finalResponseSideFormatter = null;

    /**
     * Save the consumer request information
     *
     * @param msgCtx
     *            the PG request message context received from the consumer
     */
    public void saveInitialSenderContext(RestMessageContext msgCtx)
    {
    	Map transportHeaders = (Map)msgCtx.getProperty("TRANSPORT_HEADERS");
    	if(transportHeaders != null) {
    		acceptFromConsumer = HttpUtils.getHeaderValue(transportHeaders, "Accept", null);
    		// When the consumer sent no Accept header, application/json is assumed. It is written
    		// back into the transport headers and flagged with pg.isAccept.added. Without
    		// transport headers at all, acceptFromConsumer stays null.
    		if(acceptFromConsumer == null) {
    			acceptFromConsumer = "application/json";
    			msgCtx.setProperty("pg.isAccept.added", "true");
    			transportHeaders.put("Accept", acceptFromConsumer);
    		}
    	}
    	contentTypeFromConsumer = (String)msgCtx.getProperty("ContentType");
    	initialRequestSideFormatter = (String) msgCtx.getProperty("messageType");
        httpMethodFromConsumer = (String) msgCtx.getProperty("HTTP_METHOD");
    }

    /**
     * Sets the context information needed to serialize the request to the provider.
     *
     * @param proxyName
     *            the name of the proxy we are sending the message to
     * @param msgCtx
     *            the PG message context for the request to the provider
     */
    public void setContextBeforeSendingProviderRequest(String proxyName, RestMessageContext msgCtx)
    {
    	String formatterType = (String)msgCtx.getProperty("messageType");
		String builderType = (String) MediatorRuntimeFacade.getContextVariableValue(MediatorContextVariableType.BUILDER_TYPE.toQName(), msgCtx);
    	Map transportHeaders = (Map)msgCtx.getProperty("TRANSPORT_HEADERS");
    	
    	builderTypeSpecified = builderType;
    	// Serializer type specified in the BUILDER_TYPE property overrides whatever is passed from the Accept
    	// header.
        httpMethodToProvider = (String) msgCtx.getProperty("HTTP_METHOD");
    	
        String messageType =(String)MediatorRuntimeFacade.getContextVariableValue(MediatorContextVariableType.MESSAGE_TYPE.toQName(), msgCtx);
        
        // True when the MESSAGE_TYPE context variable still equals the consumer's messageType,
        // where both null counts as equal.
        boolean messageTypeIsUnchanged = valuesDidNotChange(messageType,initialRequestSideFormatter);
        
    	if (transportHeaders != null) {
            // The Host header is removed before forwarding. Its key is matched ignoring case.
            removeHostHeader(transportHeaders);	
    	}

        // The method is taken first from the outgoing request, then from the consumer request,
        // then from HTTP_METHOD_OBJECT. In that last case the value also overwrites
        // httpMethodFromConsumer.
        String method = null;
        if (StringUtils.isNotEmpty(httpMethodToProvider)) {
            method = httpMethodToProvider;
        } else if (StringUtils.isNotEmpty(httpMethodFromConsumer)) {
            method = httpMethodFromConsumer;
        } else {
        	httpMethodFromConsumer = (String)msgCtx.getProperty("HTTP_METHOD_OBJECT");
            if (StringUtils.isNotEmpty(httpMethodFromConsumer)) {
                method = httpMethodFromConsumer;
            }
        }
    	
    	if (messageTypeIsUnchanged 
    			&& "GET".equals(method) 
    			|| "DELETE".equals(method)) {
    		// In this branch the formatter follows the request's own Content-Type header. It falls
    		// back to form encoding when the header is absent.
    		String tempContentTypeFromConsumer = HttpUtils.getHeaderValue(transportHeaders, "Content-Type", null);
    		if (tempContentTypeFromConsumer == null) {
    			formatterType = "application/x-www-form-urlencoded";
    		} else {
    			formatterType = tempContentTypeFromConsumer;
    		}
    	} else if(messageTypeIsUnchanged
    			&& ("application/x-www-form-urlencoded".equals(contentTypeFromConsumer))) {
			// A form-encoded consumer request stays form-encoded as long as mediation did not
			// change the message type.
			formatterType = "application/x-www-form-urlencoded";
		}
    	     	
    	// Further fallbacks: first the consumer's original messageType, then the consumer's
    	// Content-Type.
    	if(StringUtils.isEmpty(formatterType)) {
    		formatterType = initialRequestSideFormatter;
    	}
    	
    	if(StringUtils.isEmpty(formatterType)) {
    		formatterType = contentTypeFromConsumer;
    	}
    	
    	// messageType and ContentType get the same value so the outgoing body and its header
    	// agree.
    	msgCtx.setProperty("messageType", formatterType);
    	msgCtx.setProperty("ContentType", formatterType);
    	finalRequestSideFormatter = formatterType;
    	
    	// A BUILDER_TYPE already set before this call wins over the consumer's Accept header. If
    	// neither is present, the builder type read above is kept.
    	if(StringUtils.isNotEmpty(builderTypeSpecified)) {
    		builderType = builderTypeSpecified;
    	} else if(StringUtils.isNotEmpty(acceptFromConsumer)) {
    		builderType = acceptFromConsumer;
    	} 
    	
        MediatorRuntimeFacade.setContextVariableValue(MediatorContextVariableType.BUILDER_TYPE.toQName(), builderType, msgCtx);
        // The builder type is stored both as a context variable and as a plain property.
        msgCtx.setProperty(MediatorContextVariableType.BUILDER_TYPE.getName(), builderType);
        
    	if (logger.isTraceEnabled())
        {
            logger.trace("0110.0019",
                    new Object[] { pgUgen.getCorrelationIDFromMsgCntx(msgCtx), proxyName, contentTypeFromConsumer,
                                  acceptFromConsumer, formatterType, builderType });
        }    
    }

	private void removeHostHeader(Map transportHeaders) {
		Set<String> headersKey = transportHeaders.keySet();
		for(String key : headersKey) {
			// Only the first matching key is removed. Stopping here also means iteration never
			// continues over the modified key set.
			if(key.equalsIgnoreCase("Host")) {
				transportHeaders.remove(key);
				break;
			}
		}
	}

	/**
     * Sets the context information needed to serialize the provider response to the consumer.
     *
     * @param msgCtx
     *            the PG message context for the response from the provider
     */
    public void setContextBeforeConsumerResponse(RestMessageContext msgCtx)
    {
	    String formatterType = (String)MediatorRuntimeFacade.getContextVariableValue(MediatorContextVariableType.MESSAGE_TYPE.toQName(), msgCtx);
		
		// Response formatter precedence: MESSAGE_TYPE, then the consumer's Accept value, then the
		// formatter used on the request side.
		if(StringUtils.isEmpty(formatterType) && StringUtils.isNotEmpty(acceptFromConsumer)) {
	    	formatterType = acceptFromConsumer;
	    }
		
	    if(StringUtils.isEmpty(formatterType)) {
	    	formatterType = finalRequestSideFormatter;
	    }
	    
	    // Form encoding is not used for a response; the consumer's Accept value takes its place.
	    // That value is null when the request had no transport headers.
	    if("application/x-www-form-urlencoded".equals(formatterType)) {
	    	formatterType = acceptFromConsumer;
	    }
	    
	    msgCtx.setProperty("messageType", formatterType);
	    finalResponseSideFormatter = formatterType;
        
        if (logger.isTraceEnabled())
        {
            Service service = msgCtx.getService();
            String serviceName = VersioningUtils.getServiceNameWithVersion(service);
            logger.trace("0110.0020",
                    new Object[] { pgUgen.getCorrelationIDFromMsgCntx(msgCtx), serviceName, contentTypeFromProvider, formatterType});
        }
    }

    /**
     * Sets the context information needed to serialize the fault received from the receiver.
     *
     * @param msgCtx
     *            the PG message context for the fault from the provider
     */
    public void setContextBeforeSendingFault(RestMessageContext msgCtx)
    {
    	
    	String formatterType = (String)MediatorRuntimeFacade.getContextVariableValue(MediatorContextVariableType.MESSAGE_TYPE.toQName(), msgCtx);
		
		if(StringUtils.isEmpty(formatterType) && StringUtils.isNotEmpty(acceptFromConsumer)) {
	    	formatterType = acceptFromConsumer;
	    }
		
	    if(StringUtils.isEmpty(formatterType)) {
	    	formatterType = finalRequestSideFormatter;
	    }
	    
	    // Unlike a normal response, a fault that would be form-encoded is always sent as
	    // application/xml.
	    if("application/x-www-form-urlencoded".equals(formatterType)) {
	    	formatterType = "application/xml";
	    }
	    
	    msgCtx.setProperty("messageType", formatterType);
	    finalResponseSideFormatter = formatterType;
        
        if (logger.isTraceEnabled())
        {
            Service service = msgCtx.getService();
            String serviceName = VersioningUtils.getServiceNameWithVersion(service);
            logger.trace("0110.0021",
                    new Object[] { pgUgen.getCorrelationIDFromMsgCntx(msgCtx), serviceName, contentTypeFromProvider, formatterType});
        }
    }
 
    /**
     * Save the provider's response context information which is used to serialize the response to the consumer.
     * <p>
     * Unless "pg.use.native.contentType" is set to false, the content type from the provider is passed through
     * unchanged as the message type. Otherwise the builder type is used, or the provider's content type when the
     * builder type is "*&#47;*".
     * </p>
     *
     * @param msgCtx
     *            the PG request message context for the response message context received from the provider
     */
    public void saveInitialReceiverContext(RestMessageContext msgCtx)
    {
    	// Set the received content type from the provider. I do NOT care what the MESSAGE_TYPE is
    	contentTypeFromProvider = (String)msgCtx.getProperty("ContentType");
    	initialResponseSideFormatter = (String)MediatorRuntimeFacade.getContextVariableValue(MediatorContextVariableType.BUILDER_TYPE.toQName(), msgCtx);
        
    	// Native pass-through is the default when no properties are loaded or the key is absent.
    	// Boolean.parseBoolean accepts only "true" (any case), so a value such as "yes" also turns
    	// native mode off.
    	String useNativeServiceContentType = "true";
    	if(PGPropertyPlaceholderConfigurer.getAllProperties()!= null) {
    		useNativeServiceContentType = PGPropertyPlaceholderConfigurer.getAllProperties().getProperty("pg.use.native.contentType", "true");
    	}

        if (useNativeServiceContentType != null && !Boolean.parseBoolean(useNativeServiceContentType)) {
            if ("*/*".equals(initialResponseSideFormatter)) {
                if (StringUtils.isNotEmpty(contentTypeFromProvider)) {
                    msgCtx.setProperty("messageType", contentTypeFromProvider);
                }
            } else if (StringUtils.isNotEmpty(initialResponseSideFormatter)) {
                msgCtx.setProperty("messageType", initialResponseSideFormatter);
            }
        } else {
        	// In native mode messageType is overwritten even when the provider sent no content
        	// type.
        	msgCtx.setProperty("messageType", contentTypeFromProvider);
        }
    }

    /**
     * Null-safe equality: two nulls are equal, and one null against a value is not.
     */
    private boolean valuesDidNotChange(String value1,String value2) {
        boolean areEqual = false;
        if (value1 == null)
        {
            areEqual = (value2 == null) ? true : false;
        }
        else
        {
            if (value2 == null)
            {
                areEqual = false;
            }
            else
            {
                areEqual = (value1.equals(value2));
            }
        }
        return areEqual;
    }
}
