package com.zallador.apigateway.api.model.license;

/**
 * The usage of all APIs in one month.
 */
public class MonthlyAggregatedDetails {
}
