package com.zallador.apigateway.api.model.license;

/**
 * When a licence usage notification is sent.
 */
public class NotificationCriteria {
}
