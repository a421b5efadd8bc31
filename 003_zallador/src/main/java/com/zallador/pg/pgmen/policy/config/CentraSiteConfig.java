package com.zallador.pg.pgmen.policy.config;

/**
 * This class represents the DestinationInfo for CentraSite.
 *
 * It contains information about the API endpoint and the content of the events.
 */
public class CentraSiteConfig extends DestinationConfig
{
  /** Unique number */
  private static final long serialVersionUID = 1L;
	/**
	 * Constructor.
	 */
	public CentraSiteConfig()
	{
		// The CENTRASITE type is set first. The assignments below then override any defaults from
		// the base class.
		super(DestinationConfigType.CENTRASITE);
		// Payloads will never be included.
		_includeRequestPayload = PayloadType.NONE;
		_includeResponsePayload = PayloadType.NONE;
		// Headers are excluded as well as payloads.
		_includeRequestHeaders = PayloadType.NONE;
    _includeResponseHeaders = PayloadType.NONE;
	}
}
