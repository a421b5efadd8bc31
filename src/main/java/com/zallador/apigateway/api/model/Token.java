package com.zallador.apigateway.api.model;

/**
 * A bearer token as received, and the parsed form it stands for.
 */
public interface Token<T> {

	T getToken();

	Class<T> getTokenClass();
}
