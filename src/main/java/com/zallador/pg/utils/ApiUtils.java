package com.zallador.pg.utils;

import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.openapi.Server;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * ApiUtils to get certain details from the API definition.
 */
public final class ApiUtils {

	private ApiUtils() {
	}

	/**
	 * Obtains the base path from the first server URL in a RestAPI definition.
	 * 
	 * @param gatewayAPI
	 *            GatewayAPI
	 * @return Base path
	 */
	public static String getBasePathFromAPI(GatewayAPI gatewayAPI) {
		// Stays empty for non-REST APIs, an empty server list or a malformed URL.
		String basePath = "";

		API api = gatewayAPI.getApiDefinition();
		if (api instanceof RestAPI) {
			List<Server> servers = ((RestAPI) api).getServers();
			if (!servers.isEmpty()) {
				Server server = servers.iterator().next();
				try {
					URL url = new URL(server.getUrl());
					basePath = url.getPath();
				} catch (MalformedURLException e) {
					// an invalid URL leaves the base path empty
				}
			}
		}

		// Slashes at both ends are cut before returning.
		return Strings.cutLeadingAndTrailingSlashes(basePath);
	}

}
