package com.zallador.pg.mediators;

import com.zallador.pg.config.IServiceGlobalConfig;
import com.zallador.pg.mediators.errorprocessing.ErrorProcessingUtils;
import com.zallador.pg.mediators.utils.AxisFreeUtil;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.HttpUtils;

import java.util.List;
import java.util.Map;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.transform.FaultMediator;
import org.springframework.http.MediaType;

/**
 * The purpose of this Mediator is to handle service exceptions by producing an appropriate 
 * XML or JSON exception document depending on the service type in question.
 */
@SupportedServiceTypes({ ServiceType.ODATA, ServiceType.REST })
public class PGAxisFreeExceptionMediator extends FaultMediator {

	@Override
	public boolean mediate(MessageContext synCtx) {

		if (synCtx.getProperty("ERROR_EXCEPTION") == null) {
			// With no recorded error there is nothing to render, and the context is left
			// untouched.
			return false;
		}

		// Grab service property from synapse context.
		ServiceType serviceType = (ServiceType) synCtx.getProperty("service.type");

		// Grab the accepted media types needed for determining the exception document format.
		List<MediaType> acceptHeaderList = AxisFreeUtil.determineIncomingAcceptHeaderValue(synCtx);

		// We need to grab the response Headers so we can set the correct Service Response Content Type.
		Map<String, String> responseHeaders = HttpUtils.getHeaders(synCtx);

		// Grab the configured fault reason.
		String faultReason = getServiceGlobalCfg().getFaultReason();

		// Placeholders in the configured reason are filled from values in this context.
		String message = ErrorProcessingUtils.substituteErrorValues(faultReason, synCtx);

		String exceptionText = "";

		// For OData, include the HTTP status code stored in the synCtx property, defaulting to 500.
		if (serviceType == ServiceType.ODATA) {
			int code = 500;
			if (synCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) != null) {
				// The property must hold an Integer, or the cast fails.
				code = (Integer) synCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
			}
			exceptionText = AxisFreeUtil.odataErrorResponse(acceptHeaderList, code, message);
		} else { //fallback handler for REST
			// Every type other than ODATA, including a null type, gets the REST format.
			exceptionText = AxisFreeUtil.restErrorResponse(acceptHeaderList, message);
		}

		// The text is stored in the context for later steps to send as the response body.
		synCtx.setProperty("exception.message.text", exceptionText);

		//Mark the fault as processed.
		synCtx.setProperty("$IS.SERVICE.FAULT.PROCESSED", "true");

		// Make sure to set the Content-Type for the outgoing HTTP response exception message.
		String exceptionContentType = AxisFreeUtil.getPreferredMediaTypeXMLorJSON(acceptHeaderList) == MediaType.APPLICATION_XML ? "application/xml"
				: "application/json";

		// == compares identity, so XML is chosen only when the utility returns that exact
		// constant. Any other result, including none, gives JSON.
		HttpUtils.setHeaderValue(responseHeaders, "Content-Type", exceptionContentType);

		return true;
	}

	public static IServiceGlobalConfig getServiceGlobalCfg() {
		// The bean is looked up on every call, not cached.
		return (IServiceGlobalConfig) ConfigUtil.getInstance().getBean("serviceFaultConfig");
	}

}
