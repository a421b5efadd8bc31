package com.zallador.pg.pgmen.policy.config;

/**
 * This class represents the DestinationInfo for DES.
 *
 * It contains information about the API endpoint and the content of the events.
 */
public class DESConfig extends DestinationConfig
{
  /** Unique number */
  private static final long serialVersionUID = 1L;
	/**
	 * Constructor.
	 */
	public DESConfig()
	{
		// Only the type is set, so payload and header flags keep the base defaults.
		super(DestinationConfigType.DES);
	}
}
