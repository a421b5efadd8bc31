package com.zallador.pg.webhook;

import com.zallador.apigateway.webhook.WebhookNotification;

/**
 * Manages the delivery of webhook notifications.
 */
public interface IWebhookNotificationManager {

    /* Bean ID of the manager */
    String BEAN_NAME = "webhookNotificationManager";

    /**
     * Delivers one notification; returns nothing, so callers get no delivery result.
     */
    void notify(WebhookNotification notification);

}
