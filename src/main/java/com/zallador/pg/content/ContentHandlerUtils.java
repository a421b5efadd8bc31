package com.zallador.pg.content;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.mediators.utils.BaseContentHandlerUtils;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.RuntimeHttpUtils;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

/**
 * Reads and writes gateway content for both Axis2 and REST message contexts.
 */
public class ContentHandlerUtils extends BaseContentHandlerUtils { 	
	/**
	 * Retrieves the API GW content from this message context if available.
	 * 
	 * @param synCtx The message context to retrieve the content from
	 * @return IContent associated with this message context
	 */
	public static IContent getContent(MessageContext synCtx) {
		// Axis2 contexts keep request and response content under separate keys, chosen by the
		// context's current isResponse flag.
		if (synCtx instanceof Axis2MessageContext) {
			String contentKey = "PG_REQUEST_CONTENT";
			if (synCtx.isResponse()) {
				contentKey = "PG_RESPONSE_CONTENT";
			}
			// Create and store the content if not yet present
			if (!synCtx.getPropertyKeySet().contains(contentKey)) {
				// Content is built at most once per key, and later calls return the stored value
				// even if it is NullContent. A thrown exception is only logged at debug level and
				// nothing is stored, so the next call tries again.
				try {
					org.apache.axis2.context.MessageContext axisCtx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
					String contentType = (String) axisCtx.getProperty("ContentType");
					IContent content = AxisBasedContentCreator.createContent(contentType,axisCtx);
					synCtx.setProperty(contentKey, content);
				} catch (Exception e) {
					logger.debugString(() -> "Exception while creating cached content for REST invokes of SOAP APIs.Reason"+e.getMessage());
				}
			}

			// Returns null when creation above failed.
			return (IContent)synCtx.getProperty(contentKey);
		}

		return BaseContentHandlerUtils.getContent(synCtx);
	}

	/**
	 * Sets the API GW content on to the message context.
	 * 
	 * @param synCtx The message context to add this to
	 * @param iContent The API GW content
	 */
	public static void setRequestContent(MessageContext synCtx, IContent iContent) {
		if (synCtx instanceof Axis2MessageContext) {
			// Both keys get the same content, so readers of "pg.content" and of PG_REQUEST_CONTENT
			// see one value. RESPONSE is cleared.
			synCtx.setProperty("pg.content", iContent);
			synCtx.setProperty("PG_REQUEST_CONTENT", iContent);
			synCtx.setProperty("RESPONSE", null);
		} else if (synCtx instanceof RestMessageContext) {
			RestMessageContext restMessageContext = (RestMessageContext)synCtx;
			restMessageContext.setRequestContent(iContent);
		}
		// The context is switched back to request mode, so a following getContent reads
		// PG_REQUEST_CONTENT.
		synCtx.setResponse(false);
	}

	/**
	 * Returns the schemaKey for the default handlers.
	 * 
	 * The serviceName, resource and method type is used to generate the schemaKey
	 * 
	 * @param msgContext Synapse MessageContext.
	 * @return schemaKey Generated schemaKey
	 */
	public static String getSchemaKeyForDefaultHandlers(MessageContext msgContext){		
		String serviceName = RuntimeHttpUtils.getServiceNameWithVersion(msgContext);
		if (msgContext instanceof Axis2MessageContext) {
			org.apache.axis2.context.MessageContext axisMsgContext = ((Axis2MessageContext) msgContext).getAxis2MessageContext();
			String method = (String) axisMsgContext.getProperty("HTTP_METHOD_OBJECT");
			String resourcePath = (String) axisMsgContext.getProperty("TransportInURL");
			// HTTP_METHOD_OBJECT must be set, or toLowerCase throws. For example, service "svc",
			// path "/items" and method "GET" give "svc_/items_get".
			return serviceName + "_" + resourcePath + "_" + method.toLowerCase();
		}
		// Any context that is not Axis2 is cast to RestMessageContext. Other types fail with
		// ClassCastException.
		return BaseContentHandlerUtils.getSchemaKeyForDefaultHandlers((RestMessageContext)msgContext);
	}
}
