package com.zallador.apigateway.api.model.application;

/**
 * Checks the expiry of access keys.
 */
public final class ExpireCheck {

	private ExpireCheck() {
	}

	/**
	 * True when the key has an expiry date that has passed. A missing key or date never expires.
	 */
	public static boolean isExpired(APIAccessKey key) {
		return key != null && key.getExpirationDate() != null && key.getExpirationDate() < System.currentTimeMillis();
	}
}
