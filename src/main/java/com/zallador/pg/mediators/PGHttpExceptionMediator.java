/*
 * Builds a generic error response for REST, OData and GraphQL services when an ERROR_EXCEPTION is
 * on the context and no earlier step handled it. The checks run in order: native passthrough
 * marked by PGDynamicFaultMediatorHttp, then no exception present, then error already processed,
 * then the global native-fault setting. Otherwise the global default message is substituted,
 * wrapped as an OData or REST error, and stored in exception.message.text. Content-Type is set
 * from the Accept header, and for REST only, CORS handling runs.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.utils.AxisFreeUtil;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.BaseErrorUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.List;
import java.util.Map;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.transform.FaultMediator;
import org.springframework.http.MediaType;

@SupportedServiceTypes( {
    ServiceType.REST, ServiceType.ODATA, ServiceType.GRAPHQL
})
public class PGHttpExceptionMediator extends FaultMediator {

    public static final ILoggingResources	LOG_RES		   = ConfigProvider
	    .getInstance().getLoggingProvider()
		.getLoggingResources(ILoggerProvider.LoggingFacility.RESPONSE_PROCESSING);
    private static ILogger	logger	   = LOG_RES.logger();
    /**
     * Determines if the Mediator should process the synapse faults and built
     * appropriate header and contents in the response as per supported
     * Service Type and populate the content type header.If the 'send native provider fault' is enabled
     * then it will return true and allows the control ignore the flow.
     */
    @Override
    public boolean mediate(final MessageContext synCtx) {
	logger.debugString(() -> "Send Native error handling started");
	// Both early returns of true here leave the response exactly as earlier steps produced it.
	if (synCtx.getProperty("sendNativeProviderFault") != null) {
	    return true;
	}
	
	// Without ERROR_EXCEPTION the step does not apply and returns false.
	if (synCtx.getProperty("ERROR_EXCEPTION") == null) {
	    return false;
	}
	
	if (synCtx.getProperty("pg.errorProccessing") != null) {
	    return true;
	}
	
	if (sendNativeFault(synCtx)) {
	    return  true;
	}
	final ServiceType serviceType = (ServiceType) synCtx
                            .getProperty("service.type");
	final List<MediaType> acceptHeaderList = AxisFreeUtil.determineIncomingAcceptHeaderValue(synCtx);
	final Map<String, String> responseHeaders = RuntimeHttpUtils
					.getResponseHeaders(synCtx);
	// Transport headers are pruned before the new Content-Type is written into the same map.
	RuntimeHttpUtils.removeUnNecessaryTransportHeaders(responseHeaders);
	final String faultReason = (String) BaseErrorUtils
												.getGlobalErrorProperty("defaultErrorMessage");
	final IBaseMessageContextReaderWriter baseMessageContextReaderWriter = () -> "responseProcessing";
	final String message = BaseErrorUtils.substituteErrorValues(faultReason, synCtx, baseMessageContextReaderWriter);
	String exceptionText = "";
	if (serviceType == ServiceType.ODATA) {
	    // Defaults to 500; for example, a status property of 404 on the context is passed through
	    // as the OData error code.
	    int code = 500;
	    if (synCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) != null) {
		code = (Integer) synCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
	    }
	
	    exceptionText = AxisFreeUtil.odataErrorResponse(acceptHeaderList, code, message);
	} else {
	    exceptionText = AxisFreeUtil.restErrorResponse(acceptHeaderList, message);
	}
	
	synCtx.setProperty("exception.message.text", exceptionText);
	final String exceptionContentType = AxisFreeUtil.getPreferredMediaTypeXMLorJSON(acceptHeaderList) == MediaType.APPLICATION_XML ? "application/xml" : "application/json";
	
	RuntimeHttpUtils.setHeaderValue(responseHeaders, "Content-Type", exceptionContentType);
	// Only REST responses get CORS headers here, while OData and GraphQL errors do not.
	if (serviceType == ServiceType.REST) {
	    final ICORSHandler corshandler = (ICORSHandler) ConfigProvider
                                .getInstance().getBeanProvider().getBean("corsHandler");
	    corshandler.handleCORS(synCtx);
	}

	logger.debugString(() -> "Send Native error handling finished");
	return true;
	
    }
    /**
     * Determines if Native is enabled in the global error settings or not
     *
     * @param synCtx the message context
     * @return true if the native provider fault is to be sent
     */
    private boolean sendNativeFault(final MessageContext synCtx) {
	// Boolean.parseBoolean accepts "true" in any letter case, and a missing, empty or other value
	// leaves this false.
	boolean sendNativeResponse = false;

	final String sendNative = (String) BaseErrorUtils
	                            .getGlobalErrorProperty("sendNativeProviderFault");
	if (sendNative != null && !sendNative.isEmpty()) {
	    sendNativeResponse = Boolean.parseBoolean(sendNative);
	}

	if (sendNativeResponse) {
	    final RestMessageContext restMessageContext = (RestMessageContext) synCtx;
	    final IContent responseContent = restMessageContext.getResponseContent();
	    if (responseContent != null) {
		final Object body = responseContent.getContent();
		// Unlike the per-policy check in PGDynamicFaultMediatorHttp, the global setting also
		// requires the provider response to be flagged as a fault.
		if ((body == null) || restMessageContext.isFaultResponse() == false) {
		    sendNativeResponse = false;
		}
	    } else {
		sendNativeResponse = false;
	    }
	} else {
	    // As in the per-policy check, Content-Encoding is dropped only when the body will be
	    // replaced.
	    final Map<String, String> headers = RuntimeHttpUtils.getResponseHeaders(synCtx);
	    RuntimeHttpUtils.removeHeader(headers, "Content-Encoding");
	}

	return sendNativeResponse;
    }
			    
}
