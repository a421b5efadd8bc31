package com.zallador.pg.common;

import com.zallador.pg.pgmen.events.email.EmailResource;

import java.util.List;

/**
 * Sends e-mail through the host's SMTP settings.
 */
public interface ISMTPManager {

	/**
	 * Sends one mail with the given subject and body to the recipients, with the resources attached.
	 */
	void sendMail(String subject, String messageBody, List<String> recipients, List<EmailResource> resources) throws Exception;
}
