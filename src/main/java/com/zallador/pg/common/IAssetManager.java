package com.zallador.pg.common;

import java.util.List;

/**
 * The Interface IAssetManager provides method to fetch asset info from AssetManager
 */
public interface IAssetManager {

	/** The bean name. */
	String BEAN_NAME = "isAssetManager";

	/**
	 * Fetches all registered endpoints for a gateway.
	 *
	 * @param gatewayId the gateway id
	 * @return the gateway endpoint ports
	 */
	List<String> getGatewayEndpointPorts(String gatewayId) throws Exception;

	/**
	 * Fetches all registered endpoints for a gateway.
	 *
	 * @param gatewayId the gateway id
	 * @param normalized if true, normalized port is returned
	 * @return the gateway endpoint ports
	 */
	List<String> getGatewayEndpointPorts(String gatewayId, boolean normalized) throws Exception;

}
