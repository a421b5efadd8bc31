package com.zallador.pg.pgmen.policy.config;

/**
 * This class represents the DestinationInfo for API Portal static processing
 * destination
 * <p>
 * It contains information about the API Portal endpoint and the content of the
 * events.
 */
public class APIPortalConfig extends DestinationConfig
{
	/** Unique number */
	private static final long serialVersionUID = 1L;
	/**
	 * Constructor.
	 */
	public APIPortalConfig()
	{
		// Only the type is set, so the payload and header flags keep the DestinationConfig
		// defaults.
		super(DestinationConfigType.APIPORTAL);
	}
}
