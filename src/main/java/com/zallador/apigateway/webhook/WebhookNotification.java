package com.zallador.apigateway.webhook;

import java.io.Serializable;

/**
 * A notification to be delivered to the webhooks registered for its event.
 */
public class WebhookNotification implements Serializable {

	private static final long serialVersionUID = 1L;
}
