package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.EventPolicyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The DestinationConfigurator controls the configuration of all of the
 * event repository destinations.
 * <p>
 * The class holds a collection of DestinationConfig objects that define where
 * and how much perf data to send - as well as the payload content that should
 * be included in each event type. The payload content that should 
 * be included in each event type is controlled by the following flags
 * which define the defaults to be applied to events:
 * <ul>
 * <li>includeRequestPayload - should the request payload be included in the message.</li>
 * <li>includeResponsePayload - should the response payload be included in the message.</li>
 * </ul>
 */
public class DestinationConfigurator 
{
	/**
	 * Message key 0200.0058 in clone() is resolved through this logging facility.
	 */
	private static final PGLoggingResources LOG_RES =
			new PGLoggingResources(DestinationConfigurator.class,
								   ILoggerProvider.LoggingFacility.MEN);
	/** List of destinationConfigurations */
	private List<DestinationConfig> destConfigs = null;
	/** Default payload.*/
	private static final PayloadType DEFAULT_TYPE = PayloadType.NONE;
	/** Controls the inclusion of request payload in event*/
	private PayloadType requestPayloadType = DEFAULT_TYPE;
	/** Controls the inclusion of response payload in event */
	private PayloadType responsePayloadType = DEFAULT_TYPE;
	/**
	 * Initialize object.
	 */
	protected void init()
	{
	}
	/** 
	 * Destroys object.
	 */
	protected void destroy()
	{
		// A null check makes a second call, or a call before setDestConfigs, do nothing.
		if (destConfigs!=null)
		{
			destConfigs.clear();
			destConfigs = null;
		}
	}
	/**
	 * Applies the destination configurations to the event policy info provided.
	 */
	public void applyDestConfigs(EventPolicyInfo inInfo)
	{
		// Requires setDestConfigs to have been called and destroy not yet called, because
		// destConfigs is null otherwise.
		for (DestinationConfig nextConfig : destConfigs)
		{
			// A fresh instance built by the no-arg constructor. Fields set on the original, such
			// as email addresses or log level, are not carried over.
			DestinationConfig newConfig = clone(nextConfig);
			// Every copy gets the configured payload types (NONE by default) and NONE for headers,
			// whatever its constructor set, for example the ALWAYS flags of GatewayAuditlogConfig.
			newConfig.setIncludeRequestPayload(requestPayloadType);
			newConfig.setIncludeResponsePayload(responsePayloadType);
			newConfig.setIncludeRequestHeaders(PayloadType.NONE);
			newConfig.setIncludeResponseHeaders(PayloadType.NONE);
			// Called once per configured destination, in list order.
			inInfo.setDestinationConfig(newConfig);
		}		
	}
	/**
	 * Return a clone of the passed in object.
	 * @param inConfig Object to clone.
	 * @return clone object.
	 */
	private DestinationConfig clone(DestinationConfig inConfig)
	{
		DestinationConfig returnCfg = null;
		try
		{
			// Needs an accessible no-arg constructor, which every destination type here provides.
			returnCfg = (DestinationConfig)inConfig.getClass()
				.newInstance();
		} catch (IllegalAccessException iae) {
			Object [] params = {inConfig,
								iae.getClass().getName(),
								iae.getLocalizedMessage()};
			LOG_RES.logger().warn("0200.0058",params);
			// When instantiation fails the original is logged and returned, so applyDestConfigs
			// then changes the shared entry itself.
			returnCfg = inConfig;
		} catch (InstantiationException ie) {
			Object [] params = {inConfig,
								ie.getClass().getName(),
								ie.getLocalizedMessage()};
			LOG_RES.logger().warn("0200.0058",params);
			returnCfg = inConfig;
		}
		return returnCfg;
	}
	/**
	 * Sets the destination configurations.
	 * @param inConfigs List of destination configurations.
	 */
	public void setDestConfigs(List<DestinationConfig> inConfigs)
	{
		// The list is copied, so later changes to the caller's list do not reach this object. A
		// null argument makes addAll throw NullPointerException.
		this.destConfigs  = new ArrayList<DestinationConfig>();
		destConfigs.addAll(inConfigs);
	}
	/**
	 * Returns the list of destination configurations.
	 * @return {@link #destConfigs}
	 */
	public List<DestinationConfig> getDestConfigs()
	{
		// Returns the internal list itself, not a copy.
		return this.destConfigs;
	}
	/**
	 * Returns the request payload type.
	 * @return {@link #requestPayloadType}
	 */
	public PayloadType getRequestPayloadType()
	{
		return this.requestPayloadType;
	}
	/**
	 * Sets the request payload type.
	 * @param inType Payload type applied to the request payload
	 */
	public void setRequestPayloadType(PayloadType inType)
	{
		this.requestPayloadType = inType;
	}
	/**
	 * Returns the response payload type.
	 * @return {@link #responsePayloadType}
	 */
	public PayloadType getResponsePayloadType()
	{
		return this.responsePayloadType;
	}
	/**
	 * Sets the response payload type.
	 * @param inType Payload type applied to the response payload
	 */
	public void setResponsePayloadType(PayloadType inType)
	{
		this.responsePayloadType = inType;
	}
}
