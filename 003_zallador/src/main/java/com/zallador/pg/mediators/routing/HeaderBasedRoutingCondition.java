package com.zallador.pg.mediators.routing;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.HttpUtils;

import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

/**
 * Routing condition that verifies existence of a given transport header with
 * a non-empty value.
 *
 * The header value is stored as the dynamic URL property used in routing.
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA})
public class HeaderBasedRoutingCondition extends AbstractCondition {

	public static final String HEADER_VARIABLE = "header";

	/**
	 * Test if the mesage matches the condition. Transport headers is evaluated
	 * to determine it.
	 *
	 * The header name is defined using property key "header-name".
	 *
	 * @param msgCtx Message context of the current API call
	 *
	 * @return true if the message matches the condition
	 */
	public boolean evaluate(MessageContext msgCtx) {

		Map<String, String> headers = null;
		String headerValue = "";

		// For REST the URL is stored on the Synapse context. Otherwise the context must be an
		// Axis2MessageContext, and the URL goes on the underlying Axis2 context.
		if (msgCtx instanceof RestMessageContext) {

			headers = HttpUtils.getRequestHeaders(msgCtx);
			headerValue = getHeaderValue(headers);

			// A missing header (null) and an empty value both mean no match, and no property is
			// set.
			if (headerValue == null || headerValue.isEmpty()) {
				return false;
			}

			// save header value as a property that can be used in routing
			msgCtx.setProperty("pg.dynamicURL", headerValue);

		} else {

			// Any non-REST context that is not an Axis2MessageContext fails here with a
			// ClassCastException.
			org.apache.axis2.context.MessageContext ctx =  ((Axis2MessageContext) msgCtx).getAxis2MessageContext();
			// Build the full map of transport headers from Axis2 message context
			headers = HttpUtils.getRequestHeaders(ctx);

			headerValue = getHeaderValue(headers);

			if (headerValue == null || headerValue.isEmpty()) {
				return false;
			}
			// save header value as a property that can be used in routing
			ctx.setProperty("pg.dynamicURL", headerValue);
		}

		return true;
	}

	/**
	 * Looks up the value of the configured header.
	 *
	 * @param headers values of transport headers passed in the request
	 * @return the header value, or null if the header is not present
	 */
	private String getHeaderValue (Map<String, String> headers) {

		// Retrieve the configured header name
		String headerName = getPropertyValue("header-name");

		// The null default makes an absent header come back as null, which evaluate treats as no
		// match.
		return HttpUtils.getHeaderValue(headers,headerName, null);
	}
}
