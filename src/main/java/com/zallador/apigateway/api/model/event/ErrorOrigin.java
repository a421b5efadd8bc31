package com.zallador.apigateway.api.model.event;

/**
 * Where the error of a transaction arose.
 */
public enum ErrorOrigin {

	APIGATEWAY, NATIVE;
}
