/*
 * Holds one outgoing email as a serializable bean: subject, body, recipient list, sender and
 * attached or embedded resources. The resource list is created lazily, and setAttachments replaces
 * it.
 */
package com.zallador.pg.pgmen.events.smtp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Representation of e-mail message which will be sent to e-mail server.
 */
public class EmailMessage	implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String	_subject	= null;
	protected String	_messageBody	= null;
	protected List<String>	_recipients		= null;
	protected String	_from			= null;
	List<EmailResource> _resources		= null;

	public String getSubject() {
		return _subject;
	}

	public void setSubject(String subject) {
		_subject = subject;
	}

	public String getMessageBody() {
		return _messageBody;
	}

	public void setMessageBody(String message) {
		_messageBody = message;
	}

	public List<String> getRecipients() {
		return _recipients;
	}

	public void setRecipients(List<String> recipients) {
		_recipients = recipients;
	}

	public String getFrom() {
		return _from;
	}

	public void setFrom(String from) {
		_from = from;
	}

	/**
	 * Creates and keeps an empty list on first access, so callers may add resources to the
	 * returned list directly and never get null.
	 */
	public List<EmailResource> getResources() {
		if (_resources == null) {
			_resources = new ArrayList<EmailResource>();
		}
		return _resources;
	}

	/**
	 * Replaces the resource list outright; passing null makes the next getResources call start a
	 * fresh empty list.
	 */
	public void setAttachments(List<EmailResource> resources) {
		_resources = resources;
	}
	
}
