package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.pg.api.IBaseManager;

import java.util.Collection;

/**
 * Interface representing a facade with functionality to access portal gateways.
 */
public interface IPortalGatewayManager extends IBaseManager {
	
	// spring bean name
	public static final String BEAN_NAME = "portalGatewayManager";
	
	/**
	 * Retrieves all portal gateways.
	 */
	Collection<PortalGateway> getAllPortalGateways() throws Exception;
	
	/**
	 * Retrieves a portal gateway by id.
	 */
	PortalGateway getPortalGateway(String portalGatewayId) throws Exception;
	
	/**
	 * Creates a portal gateway.
	 */
	PortalGateway createPortalGateway(PortalGateway portalGateway) throws Exception;
	
	/**
	 * Updates an existing portal gateway.
	 */
	PortalGateway updatePortalGateway(PortalGateway portalGateway) throws Exception;
	
	/**
	 * Deletes an existing portal gateway.
	 */
	void deletePortalGateway(String portalGatewayId) throws Exception;
	
}
