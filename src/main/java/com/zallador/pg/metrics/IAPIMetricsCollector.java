/*
 * Contract for recording per-API gateway metrics: transaction and execution error counts,
 * transaction and backend errors by code, and request and backend elapsed times with their status
 * codes, plus removal of a service's collected data by reference.
 */
package com.zallador.pg.metrics;

import com.zallador.pg.metrics.enums.ErrorCategory;
import com.zallador.pg.service.Service;

public interface IAPIMetricsCollector {
    public static final String BEAN_NAME = "apiMetricsCollector";

    public void countBackendError(Service apiName, int errCode);

    public void countTransactionError(Service apiName, int errCode, ErrorCategory errorCategory);

    public void countTransaction(Service apiName);

    public void countExecError(Service apiName);

    public void countRequestTime(Service apiName, long elapsedMs, int statusCode);

    public void countBackendTime(Service apiName, long elapsedMs, int statusCode);

    /**
     * Delete service from metrics collection.
     * 
     * @param apiRef reference of the service to remove
     */
    public void remove(String apiRef);
}
