package com.zallador.apigateway.api.model.microgateway;

import java.util.List;

/**
 * Keeps the registrations of microgateways.
 */
public interface IMicroGatewayRegistrationManager {

	List<MicroGatewayRegistrationInfo> getAllMicroGatewayRegistrationInfoObjects();

	MicroGatewayAssets getMicroGatewayAssets(String assetsHashVal);

	/**
	 * Removes the registrations of microgateways that stopped reporting.
	 */
	void checkAndCleanupInactiveMicroGateways();
}
