/*
 * Writes a policy stage's results for a REST call back into the Synapse message context. The stage
 * key chooses the side: "requestPayloadProcessing" targets the request, and any other key targets
 * the response. Status goes into the HTTP status properties and the response setter. Payload text
 * or objects go into the chosen side's IContent, which the "contentFactory" bean creates when that
 * side has none. Path and query are written by replacing the ServiceFinderMatch stored under
 * "client.request.url-parts" with a rebuilt one. The method, headers and cookies become context
 * properties. Every content and status call casts synCtx to RestMessageContext.
 */
package com.zallador.pg.mediators.utils;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.List;
import java.util.Map;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.MessageContext;

public class MessageContextRestWriter extends MessageContextWriter{
	
	public MessageContextRestWriter(String policyStageKey, MessageContext synCtx){
		super(policyStageKey, synCtx);
	}

	@Override
	public void writeStatus(Integer code, String statusMessage){
		// A null argument is filled from the value already stored, so the response setter always
		// gets a full pair; for example, code 404 with a null message stores 404 and passes the
		// previously stored message along with it.
		if ((code == null) && (statusMessage == null)) return;
		if (code == null)
			code = (Integer)synCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
		else
			synCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, code);
		
		if (statusMessage == null)
			statusMessage = (String)synCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
		else
			synCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, statusMessage);
		
		// The cast throws ClassCastException if the context is not a RestMessageContext.
		final RestMessageContext msgCtx = (RestMessageContext)synCtx;
		if (msgCtx.getResponseSetter() != null)
			msgCtx.getResponseSetter().setResponseCodeAndMessage(code, statusMessage);
	}

	@Override
	public void writePayload(String payloadString) throws Exception {
		if (payloadString == null) return;
		
		// In "postProcessing", unless the property is the string "true", the text becomes the
		// exception message and no content is touched.
		String isNativeFault = (String)synCtx.getProperty("sendNativeProviderFault");
		if ("postProcessing".equals(policyStageKey) && !("true".equals(isNativeFault))){
			//native usage (not a PSP): the text is kept as the exception message
			synCtx.setProperty("exception.message.text", payloadString);
			return;
		}
		
		final RestMessageContext restMessageContext = (RestMessageContext)synCtx;
		IContent iContent = null;
		// Every key other than "requestPayloadProcessing" writes the response content.
		if ("requestPayloadProcessing".equals(policyStageKey))
			iContent = restMessageContext.getRequestContent();
		else
			iContent = restMessageContext.getResponseContent();
		// Existing content is converted in place, so it keeps its content type.
		if (iContent != null) {
			iContent.convertFromString(payloadString);
		} else {
			// With no content yet, a new one is built from the side's current Content-Type (null
			// if absent) and an empty body in the gateway charset, then filled and attached to the
			// same side.
			final Map<String, String> headers = getHeaders();
			final String contentType = RuntimeHttpUtils.getHeaderValue(headers, "Content-Type", null);
			final IContentFactory contentFactory =
					(IContentFactory)ConfigProvider.getInstance().getBeanProvider().
					getBean("contentFactory");
			iContent  = contentFactory.createContent(contentType, "".getBytes(RuntimeHttpUtils.getAPIGatewayCharsetEncoding()));
			iContent.convertFromString(payloadString);
			if ("requestPayloadProcessing".equals(policyStageKey))
				restMessageContext.setRequestContent(iContent);
			else
				restMessageContext.setResponseContent(iContent);
		}
	}

	@Override
	public void writePayloadObject(Object payloadObject) throws Exception{
		if (payloadObject == null) return;
		
		String isNativeFault = (String)synCtx.getProperty("sendNativeProviderFault");
		// In "postProcessing", objects are dropped unless the property is the string "true".
		if ("postProcessing".equals(policyStageKey) && !("true".equals(isNativeFault))){
			//native usage (not a PSP): objects are ignored here
			return;
		}
		
		final RestMessageContext restMessageContext = (RestMessageContext)synCtx;
		IContent iContent = null;
		if ("requestPayloadProcessing".equals(policyStageKey))
			iContent = restMessageContext.getRequestContent();
		else
			iContent = restMessageContext.getResponseContent();
		if (iContent != null) {
			// The object replaces the content value itself, with no conversion from text.
			iContent.setContent(payloadObject);
		} else {
			final Map<String, String> headers = getHeaders();
			final String contentType = RuntimeHttpUtils.getHeaderValue(headers, "Content-Type", null);			
			final IContentFactory contentFactory =
					(IContentFactory)ConfigProvider.getInstance().getBeanProvider().
					getBean("contentFactory");
			iContent  = contentFactory.createContent(contentType, "".getBytes(RuntimeHttpUtils.getAPIGatewayCharsetEncoding()));
			iContent.setContent(payloadObject);
			if ("requestPayloadProcessing".equals(policyStageKey))
				restMessageContext.setRequestContent(iContent);
			else
				restMessageContext.setResponseContent(iContent);
		}
	}	

	@Override
	public void writeQuery(Map<String, String> queryMap) {
		// The map is written only on the request stage; it is turned into a query string and
		// handed to the string overload.
		if (!"requestPayloadProcessing".equals(policyStageKey))
			return;		
		String query = RuntimeHttpUtils.getQueryPartFromQueryParameters(queryMap);
		writeQuery(query);
	}
	
	@Override
	public void writeQuery(String queryPart) {
		// This overload has no stage check of its own. It copies every field of the stored match
		// except the query; with no match stored, the new one holds only the query.
		ServiceFinderMatch finderMatch = (ServiceFinderMatch)synCtx.getProperty("client.request.url-parts");
		if (finderMatch != null) {
			ServiceFinderMatch newFinderMatch = new ServiceFinderMatch(finderMatch.getMediatorDirective(), finderMatch.getResourcePath(), finderMatch.getServicePath(),
					queryPart, finderMatch.getFragmentOption(), finderMatch.getServiceKey(), finderMatch.isVersionIncluded());
			synCtx.setProperty("client.request.url-parts", newFinderMatch);
		} else {
			ServiceFinderMatch newFinderMatch = new ServiceFinderMatch(null, null,null, queryPart, null, null, false);
			synCtx.setProperty("client.request.url-parts", newFinderMatch);
		}
	}	
	
	@Override
	public void writePath(String path){
		if (!"requestPayloadProcessing".equals(policyStageKey))
			return;		
		
		// A null path leaves the stored URL parts unchanged.
		if (path == null) return;
		
		ServiceFinderMatch finderMatch = (ServiceFinderMatch)synCtx.getProperty("client.request.url-parts");
		// With no stored match, the new one holds only the resource path.
		if (finderMatch == null) {
			synCtx.setProperty("client.request.url-parts", new ServiceFinderMatch(null, path, null, null, null, null, false));
			return;
		}
		ServiceFinderMatch newFinderMatch = new ServiceFinderMatch(finderMatch.getMediatorDirective(), path, finderMatch.getServicePath(),
				finderMatch.getQueryOption(), finderMatch.getFragmentOption(), finderMatch.getServiceKey(), finderMatch.isVersionIncluded());
		synCtx.setProperty("client.request.url-parts", newFinderMatch);
	}	
	
	@Override
	public void writeHttpMethod(String method) {	
		// A preflight request keeps its method on every stage.
		if (((RestMessageContext)synCtx).isPreflightRequest()) {
			return;
		}
		if (!"requestPayloadProcessing".equals(policyStageKey))
			return;
		if (RuntimeHttpUtils.isEmpty(method)) return;		
		MethodType oldMethod = (MethodType)synCtx.getProperty("HTTP_METHOD_OBJECT");
		// When the method is unchanged, the call returns early, so
		// HTTP_METHOD_BEFORE_TRANSFORMATION is not overwritten with the current method.
		if ((oldMethod != null) && (method.equals(oldMethod.toString()))) return;		
		// The method in place before this change is saved, and it may be null.
		synCtx.setProperty("HTTP_METHOD_BEFORE_TRANSFORMATION", oldMethod);
		final MethodType  methodType = MethodType.valueOf(method);
		synCtx.setProperty("HTTP_METHOD_OBJECT", methodType);
	}

	@Override
	public void writeHeaders(Map<String, String> headers) throws Exception {
		// The old type must be read before the header map is replaced, because getHeaders reads
		// the stored map.
		final String oldContentType =
				RuntimeHttpUtils.getHeaderValue(getHeaders(), "Content-Type", null);			
		synCtx.setProperty("requestPayloadProcessing".equals(policyStageKey) ? "TRANSPORT_HEADERS" : "RESPONSE_TRANSPORT_HEADERS", headers);
		
		final String contentType = RuntimeHttpUtils.getHeaderValue(headers, "Content-Type", null);
		// When the content type is unchanged, the content is left alone; otherwise only its type
		// is updated.
		if (RuntimeHttpUtils.equals(oldContentType, contentType)) return;		

		final RestMessageContext restMessageContext = (RestMessageContext)synCtx;
		IContent iContent = null;
		if ("requestPayloadProcessing".equals(policyStageKey))
			iContent = restMessageContext.getRequestContent();
		else
			iContent = restMessageContext.getResponseContent();		 
		if (iContent != null)
			iContent.setContentType(contentType);
		else {
			final IContentFactory contentFactory =
					(IContentFactory)ConfigProvider.getInstance().getBeanProvider().
					getBean("contentFactory");
			// With no content yet, an empty content with the new type is attached, so later
			// payload writes reuse that type.
			iContent  = contentFactory.createContent(contentType, "".getBytes(RuntimeHttpUtils.getAPIGatewayCharsetEncoding()));			
			if ("requestPayloadProcessing".equals(policyStageKey))
				restMessageContext.setRequestContent(iContent);
			else
				restMessageContext.setResponseContent(iContent);
		}
	}

	public void writeCookies(List<String> cookies) {
		// Cookies are written only on the response side, and a null or empty list leaves
		// SET_COOKIES_HEADERS as it was.
		if (("requestPayloadProcessing".equals(policyStageKey)) ||
				(CollectionUtils.eitherNullOrEmpty(cookies))) return;
		MessageContext messageContext = getMessageContext();
		messageContext.setProperty("SET_COOKIES_HEADERS", cookies);
	}
	
}
