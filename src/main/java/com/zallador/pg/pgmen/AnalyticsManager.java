/*
 * Refines analytics event handling for REST and SOAP calls. It skips the superclass updates when
 * AuthHelper reports a non-prem scenario, and supplies masked headers, query parameters and the
 * remote address to the base class. A static helper copies native response data from a SOAP call
 * into a service invoke event and feeds gateway tracing.
 */
package com.zallador.pg.pgmen;

import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.util.AuthHelper;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.util.MessageContextUtils;
import com.zallador.pg.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HTTPConstants;

public class AnalyticsManager extends BaseAnalyticsManager {

	@Override
	public void updateResponseEvent(RestMessageContext msgCtx) {
		MessageContextUtils.ContextWrapper contextWrapper = new MessageContextUtils.ContextWrapper(msgCtx);
		if (!AuthHelper.isNonPrempScenario(contextWrapper)) {
			super.updateResponseEvent(msgCtx);
		}
	}

	@Override
	public void updateErrorEvent(RestMessageContext msgCtx, Exception ex) {
		MessageContextUtils.ContextWrapper contextWrapper = new MessageContextUtils.ContextWrapper(msgCtx);
		// Defaults the status to 500 before the scenario check, so the context carries a code even
		// when the superclass update is skipped.
		if (contextWrapper.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) == null) {
			contextWrapper.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 500);
		}
		if (!AuthHelper.isNonPrempScenario(contextWrapper)) {
			super.updateErrorEvent(msgCtx, ex);
		}
	}

	protected Map<String, String> getHeaders(RestMessageContext msgCtx) {
		// Response headers are used once the context is in the response phase, and request headers
		// before that.
		final Map<String, String> headers = (msgCtx.isResponse() ? HttpUtils.getResponseHeaders(msgCtx)
				: HttpUtils.getRequestHeaders(msgCtx));
		return HttpUtils.maskUnNecessaryTransportHeadersForSIE(headers);

	}

	protected Map<String, String> getQueryParameters(String queryPart) {
		Map<String, String> queryParams = HttpUtils.getQueryParametersFromQueryPart(queryPart);
		// Query parameters pass through the same masking as transport headers.
		return HttpUtils.maskUnNecessaryTransportHeadersForSIE(queryParams);
	}

	protected String getRemoteAddress(RestMessageContext msgCtx) {
		return InetAddrUtil.getRemoteAddress(msgCtx);
	}

	public static void updateNativeResponseDataSOAP(final ServiceInvokeEvent sie,
			final Map<String, String> nativeResponseHeaders, final SOAPEnvelope nativeResponseEnvelope,
			final MessageContext msgCtx) {
		if (sie != null) {
			// Each native field is written only while it is still null. As a result, the first
			// call for an event keeps its headers and payload, and later calls cannot overwrite
			// them.
			if (sie.getNativeResponseHeaders() == null && nativeResponseHeaders != null) {
				// The headers are copied into a new map, so later changes to the caller's map do
				// not reach the event.
				sie.setNativeResponseHeaders(new HashMap<String, String>(nativeResponseHeaders));
			}
			if (sie.isStoreResponsePayload() && sie.getNativeResponsePayload() == null
					&& nativeResponseEnvelope != null) {
				sie.setNativeResponsePayload(Utils.getPayload(msgCtx, nativeResponseEnvelope));
			}

			// Only an Integer status is recorded. For example, 502 becomes "502", while a String
			// or a missing value leaves the response code unchanged.
			if (msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) instanceof Integer) {
				sie.setResponseCode(
						Integer.toString((Integer) msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE)));
			}
			updateExternalCallData(sie);

			/**** GATEWAY TRACING ****/
			if (GatewayTracer.instance.get().isActive() && sie.getLastExternalCallData() != null) {
				if (nativeResponseEnvelope != null) {
					// The suppliers delay the envelope's toString and the header copy until the
					// tracer evaluates them.
					GatewayTracer.instance.get().response("payload", () -> nativeResponseEnvelope.toString(),
							sie.getLastExternalCallData().getExternalCallType());
				}
				if (nativeResponseHeaders != null) {
					GatewayTracer.instance.get().response("headers",
							() -> new HashMap<String, String>(nativeResponseHeaders),
							sie.getLastExternalCallData().getExternalCallType());
				}
			}
			/**** GATEWAY TRACING ****/
		}

	}

}
