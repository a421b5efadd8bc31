package com.zallador.pg.response;

/**
 * The response of a target endpoint that the server manager invokes on behalf of a user session.
 */
public class EndpointResponse {
}
