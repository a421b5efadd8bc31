package com.zallador.pg.config;

import com.zallador.pg.service.Service;

/**
 * Endpoints are handled per service. Add and remove take the same service and endpoint pair.
 */
public interface IServerEndpointHandler {
	public void addServerEndpoint(Service service, String endpoint);

	public void removeServerEndpoint(Service service, String endpoint);
}
