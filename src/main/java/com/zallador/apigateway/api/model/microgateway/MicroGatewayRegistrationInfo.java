package com.zallador.apigateway.api.model.microgateway;

import java.util.Collections;
import java.util.List;

/**
 * A microgateway registered with this gateway and the assets it serves.
 */
public class MicroGatewayRegistrationInfo {

	private String id;
	private String microGatewayAssetsHashVal;
	private MicroGatewayAssets assets;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMicroGatewayAssetsHashVal() {
		return microGatewayAssetsHashVal;
	}

	public void setMicroGatewayAssetsHashVal(String microGatewayAssetsHashVal) {
		this.microGatewayAssetsHashVal = microGatewayAssetsHashVal;
	}

	public MicroGatewayAssets getAssets() {
		return assets;
	}

	public void setAssets(MicroGatewayAssets assets) {
		this.assets = assets;
	}

	/**
	 * The endpoints at which the microgateway serves the API; empty when it does not serve it.
	 */
	public List<String> getMicroGatewayEndpoints(String apiId) {
		if (assets == null || assets.getApiEndpoints() == null || assets.getApiEndpoints().get(apiId) == null) {
			return Collections.emptyList();
		}
		return assets.getApiEndpoints().get(apiId);
	}
}
