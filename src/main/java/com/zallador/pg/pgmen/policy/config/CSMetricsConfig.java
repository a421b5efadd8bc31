package com.zallador.pg.pgmen.policy.config;

/**
 * This class represents the DestinationInfo for Centrasite Metrics.
 *
 * It contains information about the API endpoint and the content of the events.
 */
public class CSMetricsConfig extends DestinationConfig
{
  /** Unique number */
  private static final long serialVersionUID = 1L;
  
	/**
	 * Constructor.
	 */
	public CSMetricsConfig()
	{
		// CentraSite metrics use the METRICS type. All four payload and header flags are forced to
		// NONE after the super call.
		super(DestinationConfigType.METRICS);
		// Payloads and headers will never be included.
		_includeRequest = PayloadType.NONE;
		_includeResponse = PayloadType.NONE;
		_includeRequestHeaders = PayloadType.NONE;
    _includeResponseHeaders = PayloadType.NONE;
	}
}
