package com.zallador.pg.service;

import com.zallador.pg.service.type.ServiceType;

/**
 * entity interface to list and route entity
 */
public interface IProtocol {

	/**
	 * returns a list of all endpoints running on gateway
	 *
	 * @param type type of the service
	 * @return endpoints list of endpoints
	 * @throws Exception if generic errors encountered during process
	 */
	public String[] getEndpoints(ServiceType type) throws Exception;

}
