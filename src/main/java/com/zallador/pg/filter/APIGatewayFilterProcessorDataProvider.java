package com.zallador.pg.filter;

/**
 * Implementations supply the client IP address that filters read through
 * APIGatewayFilterProcessorData.
 */
public interface APIGatewayFilterProcessorDataProvider
{
	/**
	 * Retrieves client ip address
	 * @return string
	 */
	String getClientIpAddress();
}
