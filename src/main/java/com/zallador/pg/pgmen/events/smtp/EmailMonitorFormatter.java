/*
 * Turns a monitor event into an EmailMessage for an SMTP destination. format casts its inputs to
 * MonitorEvent and SmtpConfig, builds the body from a localized template filled with the event's
 * fields, and sets a localized subject carrying the gateway's target name. Recipients come from
 * the SMTP config.
 */
package com.zallador.pg.pgmen.events.smtp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.MonitorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.SmtpConfig;
import com.zallador.pg.util.PropertyUtils;

import java.io.Serializable;

/**
 * A Monitor Formatter specific to the email handler.
 */
public class EmailMonitorFormatter	extends	BaseEmailFormatter {
	public static final String BEAN_NAME = "EmailMonitorFormatter";
	
	public EmailMonitorFormatter() {
		super(DestinationConfigType.SMTP, EventType.Monitor);
	}
	
	/**
	 * Throws ClassCastException if the event or config is not the monitor or SMTP subtype; the
	 * sender address is not set here.
	 */
	@Override
	public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
		SmtpConfig smtpConfig = (SmtpConfig) inCfg;
		MonitorEvent monEvent = (MonitorEvent) inEvent;
		
		EmailMessage eMsg = new EmailMessage();
		eMsg.setMessageBody(createMessageBody(monEvent, smtpConfig));
		eMsg.setSubject(LOG_RES.newMessage("0205.0361", PolicyGateway.getInstance().getTargetName()).getMessage());
		eMsg.setRecipients(smtpConfig.getToEmailAddresses());
		return eMsg;
	}
	
	/**
	 * Substitutes localized placeholder text for a missing consumer name or id. All event fields,
	 * plus the line separator PropertyUtils.NL, go as positional arguments to template 0205.0362,
	 * so their order must match the template's placeholders.
	 */
	protected String createMessageBody(MonitorEvent monEvent, SmtpConfig smtpConfig) {
		StringBuilder strBuilder = new StringBuilder();

		String consumerName = monEvent.getConsumerName();
		String consumerId = monEvent.getConsumerId();
		if (consumerName == null) consumerName = UNKNOWN_CONSUMER.getMessage();
		if (consumerId == null) consumerId = UNKNOWN_CONSUMER_ID.getMessage();

		strBuilder.append(LOG_RES.newMessage("0205.0362", monEvent.getAlertSource(), monEvent.getServiceName(),
				monEvent.getAlertType(), monEvent.getMonitoredAttribute(),
				consumerName, monEvent.getDescription(),
				PropertyUtils.NL, monEvent.getOperationName(), monEvent.getTargetEPR(), consumerId,
				monEvent.getServiceVersion()).getMessage());
		return strBuilder.toString();
	}
	
}
