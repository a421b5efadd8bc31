/*
 * Shared base for the custom destination formatters. It passes the destination and event type to
 * ESGatewayBaseFormatter and provides the policy action id lookup that both subclasses attach to
 * their events.
 */
package com.zallador.pg.pgmen.events.custom;

import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.es.ESGatewayBaseFormatter;
import com.zallador.pg.pgmen.policy.config.CustomDestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

public abstract class CustomDestinationGatewayBaseFormatter extends ESGatewayBaseFormatter
{
	protected CustomDestinationGatewayBaseFormatter(DestinationConfigType inDestType, EventType inEventType)
	{
		super(inDestType, inEventType);
	}

	protected String[] extractPolicyActionIds(DestinationConfig inCfg)
	{
		// Starts as an empty array, so a null or non-custom config yields no ids rather than null.
		String[] policyActionIds = new String[0];
		if(inCfg instanceof CustomDestinationConfig)
		{
			CustomDestinationConfig customDestinationConfig = (CustomDestinationConfig) inCfg;
			policyActionIds = customDestinationConfig.getPolicyActionIds();
		}
		return policyActionIds;
	}
}
