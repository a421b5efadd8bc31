/*
 * Turns a transactional gateway event into an EmailMessage for an SMTP destination. format casts
 * the event and config to their transactional and email types, then builds the body with
 * createMessageBody. It sets a subject from configuration or a localized default and sets the
 * recipients from the config. It then attaches the response and request payloads and headers, the
 * query parameters and the custom fields, each only when non-empty. createMessageBody either fills
 * a configured template by placeholder substitution or falls back to a localized message, and both
 * methods read the emailDestinationConfig properties on every call.
 */
package com.zallador.pg.pgmen.events.email;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.IEventFormatter;
import com.zallador.pg.pgmen.events.PGTransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.EmailConfig;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class EmailTransactionFormatter extends BaseEmailFormatter implements IEventFormatter {
	
	public static final String BEAN_NAME = "EmailTransactionFormatter";
	
	
	
	public EmailTransactionFormatter() {
		// Ties this formatter to SMTP destinations and Transactional events through the base class
		// constructor.
		super(DestinationConfigType.SMTP, EventType.Transactional);
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.pgmen.events.IEventFormatter#format(com.zallador.pg.pgmen.events.Event, com.zallador.pg.pgmen.policy.config.DestinationConfig)
	 */
	@Override
	public Serializable format(Event inEvent, DestinationConfig inCfg) throws PgMenException {
		// The casts assume the caller passes an EmailConfig and a PGTransactionEvent; any other
		// type throws ClassCastException here.
		EmailConfig smtpConfig = (EmailConfig)inCfg;
		PGTransactionEvent xActEvent = (PGTransactionEvent)inEvent;
		ServiceInvokeEvent sie = xActEvent.getServiceInvokeEvent();
		EmailMessage eMsg = new EmailMessage();
		eMsg.setMessageBody(createMessageBody(xActEvent, smtpConfig, sie));
		String logInvocationSubject = "";
		logInvocationSubject = (String)Utils.getConfigurationPropertyValue("emailDestinationConfig", "logInvocationSubject");
		// An empty configured subject falls back to localized message 0205.0359, built with the
		// gateway host name.
		if(logInvocationSubject.isEmpty()){
			logInvocationSubject = LOG_RES.newMessage("0205.0359", new Object[] { Utils.getApiGWHostName()}).getMessage();
			} 
			// The @apigateway_instance token is replaced with the host name whether the subject
			// came from configuration or from the default message; for example, 'Alert from
			// @apigateway_instance' on host gw1 becomes 'Alert from gw1'.
			if(logInvocationSubject.contains("@apigateway_instance")) {
				logInvocationSubject = logInvocationSubject.replace("@apigateway_instance", Utils.getApiGWHostName()); 
			}
									
		eMsg.setSubject(logInvocationSubject);
		eMsg.setRecipients(smtpConfig.getToEmailAddresses());
		
		// A processing fault and a service fault both count as a fault; the flag is computed once
		// and handed, with the config, to each inclusion helper below.
		boolean isFault = (sie.isProcessingFault() || sie.isServiceFault());
		// The formatted response payload is attached as responsePayload.apigateway, with a content
		// type derived from _payloadMimeType; an empty result adds no attachment.
		String payload = formateValueforRequestResponse(getResponsePayloadIfIncluded(xActEvent, inCfg, isFault));
		if(!payload.isEmpty()) {
			EmailStringResource eResource = new EmailStringResource("responsePayload.apigateway", payload, getResourceContentType(_payloadMimeType));
			eMsg.getResources().add(eResource);
		}
		// Header, query parameter and custom field maps are serialized to JSON and attached as
		// plain text only when the map is non-null and non-empty.
		Map<String, String> responseHeaders = getResponseHeadersIfIncluded(xActEvent, inCfg, isFault);
		if(responseHeaders != null && !responseHeaders.isEmpty()) {
			EmailStringResource responseHeaderResource = new EmailStringResource("responseHeaders.json", Utils.convertMapToJson(responseHeaders), ResourceContentTypes.TEXT);
			eMsg.getResources().add(responseHeaderResource);
		}
		
		// payload is reused for the request side, so attachments are added in a fixed order:
		// response payload, response headers, request payload, request headers, query parameters,
		// custom fields.
		payload = formateValueforRequestResponse(getRequestPayloadIfIncluded(xActEvent, inCfg, isFault));
		if(!payload.isEmpty()) {
			EmailStringResource eResource = new EmailStringResource("requestPayload.apigateway", payload, getResourceContentType(_payloadMimeType));
			eMsg.getResources().add(eResource);
		}
		Map<String, String> requestHeaders = getRequestHeadersIfIncluded(xActEvent, inCfg, isFault);
		if(requestHeaders != null && !requestHeaders.isEmpty()) {
			EmailStringResource requestHeadersResource = new EmailStringResource("requestHeaders.json", Utils.convertMapToJson(requestHeaders), ResourceContentTypes.TEXT);
			eMsg.getResources().add(requestHeadersResource);
		}
		
		Map<String, String> queryParameters = getQueryParamsIfIncluded(xActEvent, inCfg, isFault);
		if(queryParameters != null && !queryParameters.isEmpty()) {
			EmailStringResource queryParametersResource = new EmailStringResource("queryParameters.json", Utils.convertMapToJson(queryParameters), ResourceContentTypes.TEXT);
			eMsg.getResources().add(queryParametersResource);
		}
		
		Map<String, String> customFileds = xActEvent.getCustomFields();
		// If the event has no custom fields but is a callback request, a one-entry map with
		// isCallbackRequst set to true is built so the callback flag is still attached; an
		// existing map is attached as is, without the flag.
		if(customFileds == null && sie.isCallbackRequest()) {
			customFileds = new HashMap<String, String>(1);
			customFileds.put("isCallbackRequst", String.valueOf(sie.isCallbackRequest()));
		}
		if(customFileds != null && customFileds.size() > 0) {
			EmailStringResource customFieldResource = new EmailStringResource("customFields.json", Utils.convertMapToJson(customFileds), ResourceContentTypes.TEXT);
			eMsg.getResources().add(customFieldResource);
		}
		
		return eMsg;
	}
	
	/**
	 * Generate email message body.
	 * @param txnEvent
	 * @param smtpConfig
	 * @param sie
	 * @return message body text
	 */
	protected String createMessageBody(PGTransactionEvent txnEvent, EmailConfig smtpConfig, ServiceInvokeEvent sie) {
		String consumerName = txnEvent.getApplicationName();
		String consumerId = txnEvent.getApplicationId();
		boolean isFault = (sie.isProcessingFault() || sie.isServiceFault());
		// A missing application name or id is replaced by the localized unknown-consumer texts, so
		// neither the template nor the default message receives null for these values.
		if(consumerName == null) {
			consumerName = UNKNOWN_CONSUMER.getMessage();
		}
		if(consumerId == null) {
			consumerId = UNKNOWN_CONSUMER_ID.getMessage();
		}
		String logInvocationContent = "";
		String modifiedContent = null;
		logInvocationContent = (String) Utils.getConfigurationPropertyValue("emailDestinationConfig", "logInvocationContent");
		// An empty template property returns localized message 0205.0360, filled with ten values
		// including Utils.NL, and skips all placeholder handling.
		if(logInvocationContent.isEmpty()) {
			
			return LOG_RES.newMessage("0205.0360", new Object[] {
					txnEvent.getEventSource(), txnEvent.getApiName(), consumerName,
					txnEvent.formattedEventStatus(), txnEvent.formattedDescription(), Utils.NL,
					txnEvent.getOperationName(), txnEvent.getTargetEPR(), consumerId, txnEvent.getApiVersion()
					}).getMessage();
		}
		// Each placeholder block tests the original template, then substitutes into
		// modifiedContent when it holds text, otherwise into the original template. For example,
		// template 'API @api_name v@version' with name Orders and version 2 gives 'API Orders
		// v@version' at the @api_name step, then 'API Orders v2' at the @version step.
		if(logInvocationContent.contains("@policy_action_name")) {
			modifiedContent =logInvocationContent.replaceAll("@policy_action_name", txnEvent.getEventSource());
		}
		
		if(logInvocationContent.contains("@api_name")) {
			modifiedContent = (StringUtils.isNotEmpty(modifiedContent)) ? modifiedContent.replaceAll("@api_name", txnEvent.getApiName()) : 
			    logInvocationContent.replaceAll("@api_name", txnEvent.getApiName());
		}
		if(logInvocationContent.contains("@version")) {
			modifiedContent = (StringUtils.isNotEmpty(modifiedContent)) ? modifiedContent.replaceAll("@version", txnEvent.getApiVersion()) :
				logInvocationContent.replaceAll("@version", txnEvent.getApiVersion());
		}
		
		if(logInvocationContent.contains("@operation_resource_name")) {
			modifiedContent =(StringUtils.isNotEmpty(modifiedContent)) ? modifiedContent.replaceAll("@operation_resource_name", txnEvent.getOperationName()) :
				 logInvocationContent.replaceAll("@operation_resource_name", txnEvent.getOperationName());
		}
		if(logInvocationContent.contains("@native_endpoint")) {
			String nativeEndpoint = txnEvent.getTargetEPR();
			// When CollectionUtils.isBlank reports the endpoint blank, an empty string is
			// substituted, so the token simply disappears from the text.
			if(CollectionUtils.isBlank(nativeEndpoint)) {
				nativeEndpoint = "";
			}
			modifiedContent = StringUtils.isNotEmpty(modifiedContent) ? modifiedContent.replaceAll("@native_endpoint", nativeEndpoint) :
				 logInvocationContent.replaceAll("@native_endpoint", nativeEndpoint);
		}
		if(logInvocationContent.contains("@description")) {
			modifiedContent = StringUtils.isNotEmpty(modifiedContent) ? modifiedContent.replaceAll("@description", txnEvent.formattedDescription()) :
				logInvocationContent.replaceAll("@description", txnEvent.formattedDescription());
		}
		if(logInvocationContent.contains("@consumer_name")) {
			modifiedContent = StringUtils.isNotEmpty(modifiedContent) ? modifiedContent.replaceAll("@consumer_name", consumerName) :
				logInvocationContent.replaceAll("@consumer_name", consumerName);
		}
		if(logInvocationContent.contains("@consumer_ID")) {
			modifiedContent = StringUtils.isNotEmpty(modifiedContent) ? modifiedContent.replaceAll("@consumer_ID", consumerId):
				logInvocationContent.replaceAll("@consumer_ID", consumerId);
		}
		if(logInvocationContent.contains("@status")) {
			modifiedContent = StringUtils.isNotEmpty(modifiedContent) ? modifiedContent.replaceAll("@status", txnEvent.formattedEventStatus()):
				logInvocationContent.replaceAll("@status", txnEvent.formattedEventStatus());
		}
		if(logInvocationContent.contains("@correlationID")) {
			modifiedContent = StringUtils.isNotEmpty(modifiedContent)? modifiedContent.replaceAll("@correlationID", sie.getCorrelationID()):
				logInvocationContent.replaceAll("@correlationID", sie.getCorrelationID());
		}
		if(logInvocationContent.contains("@errorOrigin")) {
			String errorOrigin = sie.getErrorOrigin();
			// An empty or null error origin likewise becomes an empty string before substitution.
			if(StringUtils.isEmpty(errorOrigin)) {
				errorOrigin = "";
			}
			
			modifiedContent = (StringUtils.isNotEmpty(modifiedContent))? modifiedContent.replaceAll("@errorOrigin", errorOrigin):
				logInvocationContent.replaceAll("@errorOrigin", errorOrigin);
		}
		if(logInvocationContent.contains("@nativeRequestHeaders")) {
			// The native header and payload blocks use literal replace, so JSON or payload text is
			// inserted verbatim; their values come from the same inclusion helpers, called with
			// the config and the fault flag.
			String nativeRequestHeaders = Utils.convertMapToJson(getNativeRequestHeadersIfIncluded(txnEvent, smtpConfig, isFault));
			modifiedContent = (StringUtils.isNotEmpty(modifiedContent))? modifiedContent.replace("@nativeRequestHeaders", nativeRequestHeaders):
				logInvocationContent.replace("@nativeRequestHeaders", nativeRequestHeaders);
		}
		
		if(logInvocationContent.contains("@nativeRequestPayload")) {
			String nativeRequestPayload = getNativeRequestPayloadIfIncluded(txnEvent, smtpConfig, isFault);
			modifiedContent =(StringUtils.isNotEmpty(modifiedContent))? modifiedContent.replace("@nativeRequestPayload", nativeRequestPayload) :
				logInvocationContent.replace("@nativeRequestPayload", nativeRequestPayload);
		}
		
		if(logInvocationContent.contains("@nativeResponseHeaders")) {
			String nativeResponseHeaders = Utils.convertMapToJson(getNativeResponseHeadersIfIncluded(txnEvent, smtpConfig, isFault));
			modifiedContent = StringUtils.isNotEmpty(modifiedContent) ? modifiedContent.replace("@nativeResponseHeaders", nativeResponseHeaders) :
				logInvocationContent.replace("@nativeResponseHeaders", nativeResponseHeaders);
		}
		
		if(logInvocationContent.contains("@nativeResponsePayload")) {
			String nativeResponsePayload = getNativeResponsePayloadIfIncluded(txnEvent, smtpConfig, isFault);
			modifiedContent = StringUtils.isNotEmpty(modifiedContent) ? modifiedContent.replace("@nativeResponsePayload", nativeResponsePayload) :
				logInvocationContent.replace("@nativeResponsePayload", nativeResponsePayload);
		}
		
		if(logInvocationContent.contains("@nativeHttpMethod")) {
			String nativeHttpMethod = txnEvent.getNativeHttpMethod();
			modifiedContent = StringUtils.isNotEmpty(modifiedContent) ? modifiedContent.replaceAll("@nativeHttpMethod", nativeHttpMethod) :
				logInvocationContent.replaceAll("@nativeHttpMethod", nativeHttpMethod);
		}
		if(logInvocationContent.contains("@nativeURL")) {
			String nativeURL = txnEvent.getNativeURL();
			modifiedContent = StringUtils.isNotEmpty(modifiedContent) ? modifiedContent.replaceAll("@nativeURL", nativeURL) :
				logInvocationContent.replaceAll("@nativeURL", nativeURL);
		}
		if(logInvocationContent.contains("@externalCalls")) {
			// External calls are serialized as a JSON list before they are substituted.
			String externalCalls = Utils.convertListToJson((java.util.List) txnEvent.getExternalCalls());
			modifiedContent = StringUtils.isNotEmpty(modifiedContent) ? modifiedContent.replace("@externalCalls", externalCalls) :
				logInvocationContent.replace("@externalCalls", externalCalls);
		}
		if(logInvocationContent.contains("@sourceGatewayNode")) {
			String sourceGatewayNode = txnEvent.getSourceGatewayNode();
			modifiedContent = StringUtils.isNotEmpty(modifiedContent) ? modifiedContent.replaceAll("@sourceGatewayNode", sourceGatewayNode) :
				logInvocationContent.replaceAll("@sourceGatewayNode", sourceGatewayNode);
		}
		
		// modifiedContent stays null only when the template contains none of the placeholders, and
		// in that case the template is returned unchanged.
		if(modifiedContent == null) {
			return logInvocationContent;
		}
		
		return modifiedContent;
	}

	

}
