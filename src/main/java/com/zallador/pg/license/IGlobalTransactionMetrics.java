package com.zallador.pg.license;

import com.zallador.apigateway.cloud.model.metering.LicenseMetricsInfo;

/**
 * Receives the gateway's licence transaction metrics for publishing.
 */
public interface IGlobalTransactionMetrics {

	void publishLicenseMetrics(LicenseMetricsInfo licenseMetrics) throws Exception;
}
