/*
 * EmailSender whose sendIt does nothing, so messages are built but never sent.
 */
package com.zallador.pg.pgmen.events.smtp;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class EmailSenderMock extends EmailSender {

	@Override
	protected void sendIt(MimeMessage msg) throws MessagingException {
		return;
	}
}
