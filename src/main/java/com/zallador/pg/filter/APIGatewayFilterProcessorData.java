package com.zallador.pg.filter;

/**
 * The data object which will be used by the API Gateway filters.
 */
public class APIGatewayFilterProcessorData
{
	/**
	 *  The provider of the filter data.
	 */
	private APIGatewayFilterProcessorDataProvider apiGatewayFilterProcessorDataProvider;

	/**
	 * Constructor for this class.
	 * @param apiGatewayFilterProcessorDataProvider
	 */
	public APIGatewayFilterProcessorData(
			APIGatewayFilterProcessorDataProvider apiGatewayFilterProcessorDataProvider)
	{
		// The provider is stored as given. Null is accepted and later returned unchanged by the
		// getter.
		this.apiGatewayFilterProcessorDataProvider =
		apiGatewayFilterProcessorDataProvider;
	}

	/**
	 * Returns the internal structure for this object.
	 * @return
	 */
	public APIGatewayFilterProcessorDataProvider getApiGatewayFilterProcessorDataProvider()
	{
		return apiGatewayFilterProcessorDataProvider;
	}

	/**
	 * Sets the internal structure for this object.
	 *
	 * @param apiGatewayFilterProcessorDataProvider
	 */
	public void setApiGatewayFilterProcessorDataProvider(
			APIGatewayFilterProcessorDataProvider apiGatewayFilterProcessorDataProvider)
	{
		// This replaces the provider in place. Every holder of this object sees the new provider.
		this.apiGatewayFilterProcessorDataProvider =
		apiGatewayFilterProcessorDataProvider;
	}

}
