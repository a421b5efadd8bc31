package com.zallador.apigateway.api.events;

/**
 * Told when an object of type T is created, updated, deleted or loaded in the gateway.
 */
public interface GatewayEventListener<T> {

	void onCreate(T obj);

	void onUpdate(T newObj, T oldObj);

	void onDelete(T obj);

	void onLoad(T obj);
}
