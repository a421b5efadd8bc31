/*
 * Stand-in for the host event bus's delivery callback.
 */
package com.zallador.events.routing;

public interface DeliveryCompleteHandler {

	void onSuccess();

	void onFailure(Exception exception);
}
