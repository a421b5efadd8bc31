package com.zallador.pg.common;

/**
 * Refers to this class while adding any variable. New variable should be added into this enum.
 *
 */
public enum VariableNames {
    /**
     * Names must match the second dotted segment exactly, case included, e.g. "request.headers".
     */
    headers,
    payload,
    httpMethod,
    path,
    query,
    statusCode,
    statusMessage,
    authorization,
    correlationID,
    application,
    isSoapToRest;
}
