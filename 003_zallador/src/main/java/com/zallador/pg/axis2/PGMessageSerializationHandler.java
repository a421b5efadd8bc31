package com.zallador.pg.axis2;

import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.onlyforprototype.PGPropertyPlaceholderConfigurer;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.utils.VersioningUtils;

import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.util.JavaUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Class implementing special logic for serializing the SOAP message.
 * <p>
 * There are two situations when the data is serialized:
 * <ul>
 * <li>The runtime data provided by the request side of the proxy is passed on to
 * the provider. The serializing in the case is then done automatically by the
 * Formatter which is connected with the message. This logic is performed by
 * method {@link #setContextBeforeSendingProviderRequest(String,MessageContext)}.
 * </li>
 * <li>The data packed within the response side of the proxy is passed to the
 * consumer when the proxy is called. In this case before passing the data to
 * the output transport handler the data has to be serialized into its final
 * form. This custom logic is performed by method
 * {@link #setContextBeforeConsumerResponse(MessageContext)}.</li>
 * </ul>
 * </p>
 */
public class PGMessageSerializationHandler {
    
    /**
     * These fields are filled by the save methods and read by the later set methods, so each save
     * must run before the set method that uses its values.
     */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PGMessageSerializationHandler.class,
            ILoggerProvider.LoggingFacility.ROUTING);
    
    protected static final PGLogger logger = LOG_RES.logger();

    /**
     * HTTP method used to call the proxy.
     */
    private String httpMethodFromConsumer = null;

    /**
     * Content type used to call the proxy.
     */
    private String contentTypeFromConsumer = null;

    /**
     * Content type returned by the provider.
     */
    private String contentTypeFromProvider = null;

    /**
     * Response formatter from the accept header when the proxy is called.
     */
    private String acceptFromConsumer = null;

    /**
     * Formatter type used on the request side.
     */
    private String initialRequestSideFormatter = null;

    /**
     * Final request side formatter type.
     */
    private String finalRequestSideFormatter = null;   

    /**
     * Saves the message context of the received incoming request.
     * 
     * @param msgCtx
     *            Message context object
     */
    public void saveInitialSenderContext(MessageContext msgCtx) {
	// Without request headers, acceptFromConsumer keeps its earlier value, which is null on a
	// fresh instance.
	Map transportHeaders = HttpUtils.getRequestHeaders(msgCtx);

	if (transportHeaders != null) {
	    // Default value is null when no Accept header is sent
	    acceptFromConsumer = HttpUtils.getHeaderValue(transportHeaders, "Accept", null);
	    if (acceptFromConsumer == null) {
	    }
	}

	contentTypeFromConsumer = (String) msgCtx.getProperty("ContentType");

	initialRequestSideFormatter = (String) msgCtx.getProperty("messageType");
	
	httpMethodFromConsumer = (String) msgCtx.getProperty("HTTP_METHOD");	
    }

    /**
     * Sets the content type and message type based on the incoming consumer request.
     * 
     * @param proxyName
     *            Name of the proxy, used for tracing
     * @param msgCtx
     *            Message context object
     * @throws AxisFault On exception.
     */
    public void setContextBeforeSendingProviderRequest(String proxyName, MessageContext msgCtx) throws AxisFault {
	// variable definition

	String builderTypeSpecified = null;
	String httpMethodToProvider = null;
	String messageTypeSpecified = null;
	// The starting point is the request's current messageType property, which the REST rules and
	// the fallbacks below may replace.
	String formatterType = (String) msgCtx.getProperty("messageType");
	
	ContextVariableManager inst = ContextVariableManager.inst();
	QName qName = MediatorContextVariableType.BUILDER_TYPE.toQName();
	String builderType = (String) inst.getContextVariableValue(qName, msgCtx);

	Map transportHeaders = HttpUtils.getRequestHeaders(msgCtx);

	builderTypeSpecified = builderType;
	
	httpMethodToProvider = (String) msgCtx.getProperty("HTTP_METHOD");
	
	messageTypeSpecified = (String) inst.getContextVariableValue(MediatorContextVariableType.MESSAGE_TYPE.toQName(),
		msgCtx);
	// This compares the message type context variable with the formatter saved from the consumer
	// request; both being null counts as unchanged.
	boolean messageTypeIsUnchanged = valuesDidNotChange(messageTypeSpecified, initialRequestSideFormatter);
		
	
	ConfigurationContext axisCfgCtx = msgCtx.getConfigurationContext();
	AxisConfiguration axisCfg = axisCfgCtx.getAxisConfiguration();
	Object contentNegotiation = axisCfg.getParameterValue("httpContentNegotiation");

	if (transportHeaders != null) {
	    
	    // The Host header is dropped whenever request headers exist, even when content negotiation
	    // is off.
	    removeHostHeader(transportHeaders);
	    
	    // isTrueExplicitly means only an explicit true parameter enables copying the Accept header
	    // into the builder type variable.
	    if (JavaUtils.isTrueExplicitly(contentNegotiation)) {
		acceptFromConsumer = HttpUtils.getHeaderValue(transportHeaders, "Accept", null);
		if (acceptFromConsumer != null) {
		    inst.setContextVariableValue(qName, acceptFromConsumer, msgCtx);
		}
	    }
	}
	
	if (msgCtx.isDoingREST()) {
	    String method = null;
	    // The method already set on this context wins over the one saved from the consumer.
	    if (StringUtils.isNotEmpty(httpMethodToProvider)) {
		method = httpMethodToProvider;
	    } else if (StringUtils.isNotEmpty(httpMethodFromConsumer)) {
		method = httpMethodFromConsumer;
	    }
	    
	    // In GET or DELETE form-url encoded is the expected format for the data from the client
	    if ((messageTypeIsUnchanged && "GET".equals(method)) || "DELETE".equals(method)) {
		formatterType = "application/x-www-form-urlencoded";
	    } else if (messageTypeIsUnchanged && "application/x-www-form-urlencoded".equals(contentTypeFromConsumer)) {
		formatterType = "application/x-www-form-urlencoded";
	    }
	}
	
	// Fallback order: current messageType, then the consumer's initial formatter, then the
	// consumer's content type.
	if (StringUtils.isEmpty(formatterType)) {
	    formatterType = initialRequestSideFormatter;
	}
	
	if (StringUtils.isEmpty(formatterType)) {
	    formatterType = contentTypeFromConsumer;
	}
	
	msgCtx.setProperty("messageType", formatterType);
	msgCtx.setProperty("ContentType", formatterType);
	// Kept for getFormatterType, where it is the last resort for the response message type.
	finalRequestSideFormatter = formatterType;
	
	// builderTypeSpecified holds the variable as read before the Accept copy, so that value wins;
	// the Accept header is used only when it is empty.
	if (StringUtils.isNotEmpty(builderTypeSpecified)) {
	    builderType = builderTypeSpecified;
	}  else if (StringUtils.isNotEmpty(acceptFromConsumer))  {
	    builderType = acceptFromConsumer;
	}
	
	inst.setContextVariableValue(qName, builderType, msgCtx);
        if (logger.isTraceEnabled()) {
            logger.trace("0104.0024", new Object[] { PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx),
        	proxyName, contentTypeFromConsumer, acceptFromConsumer, formatterType, builderType });
        }
    }

    /**
     * Removes the "Host" header from the given HTTP headers.
     * @param transportHeaders HTTP headers whose "Host" header has to be deleted.
     */
    private void removeHostHeader(Map transportHeaders) {
	@SuppressWarnings("unchecked")
	Set<String> headersKey = (Set<String>)transportHeaders.keySet();
	// Returning right after the removal stops the loop before the key set iterator runs on the
	// changed map, and only the first Host key, in any letter case, is removed.
	for (String key: headersKey) {
	    if ("Host".equalsIgnoreCase(key)) {
		transportHeaders.remove(key);
		return;
	    }
	}
    }
    
    /**
     * Sets the message type of the outgoing consumer response. The message type context variable is used; if it is
     * empty, the accept header received from the consumer is used, and otherwise the final request side formatter.
     * 
     * @param msgCtx
     *            Message context object.
     */
    public void setContextBeforeConsumerResponse(MessageContext msgCtx) {
	// The returned type feeds only the trace; getFormatterType has already set messageType.
	String formatterType = getFormatterType(msgCtx);
        
        if (logger.isTraceEnabled()) {
            AxisService as = msgCtx.getAxisService();
            String serviceName = VersioningUtils.getServiceNameWithVersion(as);
            logger.trace("0104.0024", new Object[] { PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx),
        	serviceName, contentTypeFromProvider, formatterType });
        }
    }

    
    /**
     * Calculates the message type that has to be applied on the current message context
     *   
     * @param msgCtx The message context of the current message
     * @return The formatter that has to be applied
     */
    private String getFormatterType(MessageContext msgCtx) {
	// Initial value of the formatter type
	String formatterType = (String) ContextVariableManager.inst().getContextVariableValue(
		MediatorContextVariableType.MESSAGE_TYPE.toQName(), msgCtx);

	// Order: message type variable, then the consumer's Accept header, then the final request
	// formatter.
	if (StringUtils.isEmpty(formatterType) && StringUtils.isNotEmpty(acceptFromConsumer)) {
	    formatterType = acceptFromConsumer;
	}

	if (StringUtils.isEmpty(formatterType)) {
	    formatterType = finalRequestSideFormatter;
	}

	// Form-url encoding is never used for outgoing messages here; for example, a GET request whose
	// final formatter was application/x-www-form-urlencoded gets application/xml.
	if ("application/x-www-form-urlencoded".equals(formatterType)) {
	    formatterType = "application/xml";
	}
	
	// Only the message type is set from the formatter type.
	msgCtx.setProperty("messageType", formatterType);
	
	return formatterType;
    }

    /**
     * A fault has to be send back to the consumer. Its proper format has to be calculated.
     *  
     * @param msgCtx The message context containing the fault
     */
    public void setContextBeforeSendingFault(MessageContext msgCtx) {
	String formatterType = getFormatterType(msgCtx);
	
	if (logger.isTraceEnabled()) {
        	AxisService as = msgCtx.getAxisService();
        	String serviceName = VersioningUtils.getServiceNameWithVersion(as);
        	logger.trace("0110.0021", new Object[] { PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx), serviceName, contentTypeFromProvider, formatterType });
        }
    }


    /**
     * Saves the message context of the input message pulled from the provider.
     * 
     * @param msgCtx
     *            Message context that has to be set.
     */
    public void saveInitialReceiverContext(MessageContext msgCtx) {
	
	String initialResponseSideFormatter = null;

	Object obj = msgCtx.getProperty("ContentType");
	contentTypeFromProvider = (String) obj;

	obj = ContextVariableManager.inst().getContextVariableValue(MediatorContextVariableType.BUILDER_TYPE.toQName(),
		msgCtx);
	initialResponseSideFormatter = (String) obj;
	
	String useNativeServiceContentType = "true";
	
	// Without loaded properties the default "true" stands, so only an explicit false uses the
	// builder type.
	if (PGPropertyPlaceholderConfigurer.getInstance().getAllProperties() != null) {
	    useNativeServiceContentType = PGPropertyPlaceholderConfigurer.getInstance().getAllProperties()
			.getProperty("pg.use.native.contentType", "true");
	}
	
	if (useNativeServiceContentType != null && !Boolean.parseBoolean(useNativeServiceContentType)) {
	    // A wildcard builder type falls back to the content type of the provider
	    if ("*/*".equals(initialResponseSideFormatter)) {
		if (StringUtils.isNotEmpty(contentTypeFromProvider)) {
		    msgCtx.setProperty("messageType", contentTypeFromProvider);
		}
	    } else if (StringUtils.isNotEmpty(initialResponseSideFormatter)) {
		msgCtx.setProperty("messageType", initialResponseSideFormatter);
	    }
	} else {
	    // Here messageType is set to the provider's content type even when that is null.
	    msgCtx.setProperty("messageType", contentTypeFromProvider);
	}
    }
    
    /**
     * Compares two string values to decide whether they are equal or not.
     * 
     * @param value1 First value to be compared
     * @param value2 Second value to be compared
     * @return <strong>true</strong> in case the values are not different. 
     */
    private boolean valuesDidNotChange(String value1, String value2) {
	// This is a null-safe equality check: two nulls are equal, and one null is never equal to a
	// value.
	boolean areEqual = false; 

	if (value1 == null) {
	    areEqual = (value2 == null);
	} else if (value2 == null) {
	    areEqual = false;
	} else {
	    areEqual = value1.equals(value2);
	}
	return areEqual;
    }
}
