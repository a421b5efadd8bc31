/*
 * Turns a transactional event into an EmailMessage for SMTP delivery. The body is filled from a
 * localized template with event fields, the subject carries the gateway target name, and the
 * recipients come from SmtpConfig. Response and request payloads are added as string attachments
 * according to the destination's PayloadType settings and whether the invocation faulted. The
 * inputs are cast to SmtpConfig and TransactionEvent, so other types fail with ClassCastException.
 */
package com.zallador.pg.pgmen.events.smtp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.IEventFormatter;
import com.zallador.pg.pgmen.events.TransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.PayloadType;
import com.zallador.pg.pgmen.policy.config.SmtpConfig;
import com.zallador.pg.util.PropertyUtils;

import java.io.Serializable;

public class EmailTransactionFormatter extends BaseEmailFormatter implements IEventFormatter {

	public static final String BEAN_NAME = "EmailTransactionFormatter";

	public EmailTransactionFormatter() {
		super(DestinationConfigType.SMTP, EventType.Transactional );
	}

	/**
	 * @see com.zallador.pg.pgmen.events.IEventFormatter#format(com.zallador.pg.pgmen.events.DCEvent, com.zallador.pg.pgmen.policy.config.DestinationConfig)
	 */
	@Override
	public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
		SmtpConfig smtpConfig = (SmtpConfig)inCfg;
		EmailMessage eMsg = null;
		TransactionEvent xActEvent = (TransactionEvent)inEvent;
		EmailStringResource eResource = null;
		String payload = null, fileName = null;
		ServiceInvokeEvent sie = xActEvent.getServiceInvokeEvent();
		

		eMsg = new EmailMessage();
		
		// Create the message body
		String body = createMessageBody(xActEvent, smtpConfig);
		
		eMsg.setMessageBody(body);
		// Set the subject	
		eMsg.setSubject(LOG_RES.newMessage("0205.0359", new Object[] { PolicyGateway.getInstance().getTargetName() }).getMessage());
        eMsg.setRecipients(smtpConfig.getToEmailAddresses());
        
		// if response payload is supposed to be sent, add that to the message
		if ( (inCfg.getIncludeResponse() == PayloadType.ALWAYS)
			|| ( (inCfg.getIncludeResponse() == PayloadType.ONERROR) && 
				( sie.isProcessingFault() || sie.isServiceFault() ) )
			|| ( (inCfg.getIncludeResponse() == PayloadType.ONSUCCESS) && 
			 ( ! ( sie.isProcessingFault() || sie.isServiceFault() ) ) ) ) {

			payload = xActEvent.getResponsePayload();
			
			// The file name always uses the XML suffix, while the content type derived from
			// _payloadMimeType decides compression, so EmailStringResource may append a further
			// suffix.
			fileName = "responsePayload." + BaseEmailFormatter.getMTSuffix(ResourceContentTypes.XML);
			eResource = new EmailStringResource(fileName, payload, getResourceContentType(_payloadMimeType));
			
			// The response is added before the request, so the email lists the response attachment
			// first.
			eMsg.getResources().add(eResource);
		}

		// if request payload is supposed to be sent, add that to the message.
		if ( (inCfg.getIncludeRequest() == PayloadType.ALWAYS)
			|| ( (inCfg.getIncludeRequest() == PayloadType.ONERROR) && 
				( sie.isProcessingFault() || sie.isServiceFault() ) )
			|| ( (inCfg.getIncludeRequest() == PayloadType.ONSUCCESS) && 
			 ( ! ( sie.isProcessingFault() || sie.isServiceFault() ) ) ) ) {

			payload = xActEvent.getRequestPayload();
			
			fileName = "requestPayload." +  BaseEmailFormatter.getMTSuffix(ResourceContentTypes.XML);
			eResource = new EmailStringResource(fileName, payload, getResourceContentType(_payloadMimeType));
			
			eMsg.getResources().add(eResource);
		}

		return eMsg;
	}

	/**
	 * Create the message body text from the transaction event.
	 */
	protected String createMessageBody(TransactionEvent txnEvent, SmtpConfig smtpConfig) {
		StringBuilder strBuilder = new StringBuilder();
		
		String consumerName = txnEvent.getConsumerName();
		String consumerId = txnEvent.getConsumerId();
		String partnerId = txnEvent.getServiceInvokeEvent().getPartnerID();


		// Null identifiers are replaced by localized "unknown" placeholders so the template never
		// shows null.
		if (consumerName == null) {
			consumerName = UNKNOWN_CONSUMER.getMessage();
		}
		
		if (consumerId == null) {
			consumerId = UNKNOWN_CONSUMER_ID.getMessage();
		}
		
		if (partnerId == null) {
			partnerId = UNKNOWN_PARTNER_ID.getMessage();
		}
		
		// Arguments are positional and must stay in the order template 0205.0360 expects;
		// PropertyUtils.NL supplies the line break inside the body.
		strBuilder.append( LOG_RES.newMessage("0205.0360", new Object[] {
				txnEvent.getEventSource(), 
				txnEvent.getServiceName(),
				txnEvent.getSessionId(), 
				consumerName,
				txnEvent.formattedEventStatus(), 
				txnEvent.formattedDescription(), 
				PropertyUtils.NL,
				txnEvent.getOperationName(), 
				txnEvent.getTargetEPR(),
				consumerId, 
				partnerId,
				txnEvent.getServiceVersion() }).getMessage() );
		
		return strBuilder.toString();
	}
}
