package com.zallador.apigateway.api.model.rest;

/**
 * The HTTP methods of a REST resource. The order matters: the scope evaluators serve only the
 * methods declared up to PATCH.
 */
public enum MethodType {
	GET, POST, PUT, DELETE, PATCH, HEAD, CUSTOM
}
