/*
 * Builds the error response for REST and OData services as plain text stored in synCtx, together
 * with a matching Content-Type response header. mediate returns early when the fault was already
 * processed or when the provider's native body is to be passed through. Otherwise it picks a
 * reason in order: an error criterion matching the Accept header, then the default error message,
 * then a detected provider error body. It substitutes error values into that reason and wraps it
 * in an OData or REST error format unless a specific content type was configured. The processed
 * flag and output properties are set only when some text was produced.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.mediators.errorprocessing.ErrorMessage;
import com.zallador.pg.mediators.errorprocessing.ErrorProcessingUtils;
import com.zallador.pg.mediators.utils.AxisFreeUtil;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.MessageContext;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.http.MediaType;

@SupportedServiceTypes({ ServiceType.ODATA, ServiceType.REST })
public class PGDynamicFaultMediatorAxisFree extends PGDynamicFaultMediatorBase {
	
	private static final String ERROR = "error";
	private static final String CODE = "code";
	private static final String MESSAGE = "message";
	// Filled by hasFault with the code and message read from a provider error body.
	private String code_ = "";
	private String message_ = "";
	
	public PGDynamicFaultMediatorAxisFree(OMElement omFaultMediatorConfig, String serviceName) {
		super(omFaultMediatorConfig, serviceName);
	}

	@Override
	public boolean mediate(MessageContext synCtx) {
		// Both early returns skip resetForNextThread and leave the response untouched.
		if (isFaultProcessed())
			return true;
		
        if (sendNativeFault(synCtx)) {
        	return true;
        }
        
        ServiceType serviceType = (ServiceType)synCtx.getProperty("service.type");
		boolean faultProcessed = false;
		
		Map<String, String> responseHeaders = HttpUtils.getHeaders(synCtx);
		// The raw Accept value is used for criterion matching; the parsed media-type list drives
		// the formatting of the error body.
		String acceptHeader = AxisFreeUtil.determineIncomingHeaderValue(synCtx, "Accept");
		List<MediaType> acceptHeaderList = AxisFreeUtil.determineIncomingAcceptHeaderValue(synCtx);
		String contentTypeHeader = HttpUtils.getHeaderValue(responseHeaders, "Content-Type", "");
        
        String exceptionText = null;
		String exceptionContentType = null;
        
        try {
			ErrorMessage errorMessage = getErrorMessageForType(acceptHeader);
			if (errorMessage != null) {
				// The criterion's configured text is used, or the global fault reason when it is
				// empty.
				String reason = (String)errorMessage.get();
				if (StringUtils.isEmpty(reason)) {
					reason = getServiceGlobalCfg().getFaultReason();
				}
				exceptionText = ErrorProcessingUtils.substituteErrorValues(reason, synCtx);
			}
			else if (defaultErrorMessage != null) {
				// The fallback chain is the default message's text, then this mediator's fault
				// reason value, then the global fault reason.
				String reason = (String)defaultErrorMessage.get();
				if (StringUtils.isEmpty(reason)) {
					reason = getFaultReasonValue(); 
				}
				if (StringUtils.isEmpty(reason)) {
					reason = getServiceGlobalCfg().getFaultReason();
				}
				String message = ErrorProcessingUtils.substituteErrorValues(reason, synCtx);
				// A specific content type sends the substituted text as is under that type;
				// "default" wraps it in the service type's error format instead.
				if (!"default".equals(defaultErrorMessage.getContentType())) {
					// change this content type (so that the formatting can be applied in the pipe if needed
					exceptionContentType = defaultErrorMessage.getContentType();
					exceptionText = message;
				}
				else {
					if (serviceType == ServiceType.ODATA) {
						// The OData status defaults to 500 unless the context already holds an
						// HTTP status code, which must be an Integer for the cast.
						int code = 500;
						if (synCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) != null)
							code = (Integer)(synCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE));
						exceptionText = AxisFreeUtil.odataErrorResponse(acceptHeaderList, code, message);
					}
					else {
						exceptionText = AxisFreeUtil.restErrorResponse(acceptHeaderList, message);
					}
				}
			}
			else if (hasFault(synCtx, contentTypeHeader)) {
				// native provider fault (the implicit default case)
				
				String faultReason = getServiceGlobalCfg().getFaultReason();
				// A detected provider error is answered with the global fault reason, not the
				// provider's own message.
				String message = ErrorProcessingUtils.substituteErrorValues(faultReason, synCtx);
				if (serviceType == ServiceType.ODATA) {
					int code = 500;
					if (synCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) != null)
						code = (Integer)(synCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE));
					exceptionText = AxisFreeUtil.odataErrorResponse(acceptHeaderList, code, message);
				}
				else {
					exceptionText = AxisFreeUtil.restErrorResponse(acceptHeaderList, message);
				}
			}
        }
        catch (Exception e) {
        	// Any failure, including an unparseable provider body, leaves exceptionText null, so
        	// the fault is reported as not processed.
        	e.printStackTrace();
        }
		
		if (exceptionText != null) {
			faultProcessed = true;
			isFaultProcessed(faultProcessed);
            synCtx.setProperty("exception.message.text", exceptionText);
            synCtx.setProperty("$IS.SERVICE.FAULT.PROCESSED", "true");
            if (exceptionContentType == null) {
            	// XML is chosen only when the preferred media type is the APPLICATION_XML constant
            	// itself; every other case gives JSON.
            	exceptionContentType = AxisFreeUtil.getPreferredMediaTypeXMLorJSON(acceptHeaderList) == MediaType.APPLICATION_XML ? "application/xml" : "application/json";
            }
            HttpUtils.setHeaderValue(responseHeaders, "Content-Type", exceptionContentType);
		}
		
	    resetForNextThread();
		
		return faultProcessed;
	}
	
	// Returns the criterion for the first key found as a substring of the Accept header. Example:
	// "application/json, text/plain" matches a key "application/json". An empty or null header
	// gives null.
	private ErrorMessage getErrorMessageForType(String acceptHeader) {
		if (StringUtils.isEmpty(acceptHeader))
			return null;
		
		for (String key : errorCriterias.keySet()) {
			if (acceptHeader.contains(key)) {
				return errorCriterias.get(key);
			}
		}
		
		return null;
	}
	
	// Decodes the response body as UTF-8. JSON needs a root "error" object with "code" and
	// "message"; XML needs a root element named "error" with code and message children. On a match
	// the raw text is stored as $NATIVE_PROVIDER_ERROR. Malformed bodies throw.
	private boolean hasFault(MessageContext synCtx, String contentTypeHeader) throws Exception {
		boolean value = false;
		
		byte[] body = ((RestMessageContext)synCtx).getHttpResponseBody();
		
		if (body == null)
			return value;
		
		String text = new String(body, StandardCharsets.UTF_8);
		
		if (AxisFreeUtil.isJson(contentTypeHeader)) {
			JSONObject jsonObj = new JSONObject(text);
			// check if there is the error object in root
			if (jsonObj.has(ERROR)) {
				JSONObject error = jsonObj.getJSONObject(ERROR);
				if (error.has(CODE) && error.has(MESSAGE)) {
					code_ = error.getString(CODE);
					message_ = error.getString(MESSAGE);
					synCtx.setProperty("$NATIVE_PROVIDER_ERROR", text);
					value = true;
				}
			}
		}
		else if (AxisFreeUtil.isXml(contentTypeHeader)) {
			OMElement omBody = AXIOMUtil.stringToOM(text);
			if (ERROR.equals(omBody.getLocalName())) {
				if (omBody.getChildrenWithLocalName(CODE).hasNext() && omBody.getChildrenWithLocalName(MESSAGE).hasNext()) {
					code_ = ((OMElement)(omBody.getChildrenWithLocalName(CODE).next())).getText();
					message_ = ((OMElement)(omBody.getChildrenWithLocalName(MESSAGE).next())).getText();
					synCtx.setProperty("$NATIVE_PROVIDER_ERROR", text);
					value = true;
				}
			}
		}
		return value;
	}
	
	// Differs from the SOAP variant: a configured error step with sendNativeProviderFault false
	// still falls back to the global setting. Example: step configured, flag false, global true
	// gives true. In every case a response body must exist.
	private boolean sendNativeFault(MessageContext synCtx) {
		boolean value = false;
		if (isErrorStepConfigured && sendNativeProviderFault) {
			value = true;
		}
		else {
			if (getServiceGlobalCfg().isSendNativeProviderFault()) {
				value = true;
			}
		}
		if (value) {
			byte[] body = ((RestMessageContext)synCtx).getHttpResponseBody();
			if (body == null) {
				value = false;
			}
		}
		return value;
	}

}
