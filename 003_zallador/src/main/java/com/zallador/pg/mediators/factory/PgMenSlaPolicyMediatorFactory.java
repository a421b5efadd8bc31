/*
 * Supplies the two pieces the base SLA policy mediator factory asks for: a PolicyConfigFactory
 * built for the factory's _serviceName, and a new ThrottleMediator as the throttle list mediator.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.ThrottleMediator;
import com.zallador.pg.pgmen.policy.config.BasePolicyConfigFactory;
import com.zallador.pg.pgmen.policy.config.PolicyConfigFactory;

import org.apache.synapse.mediators.AbstractListMediator;

public class PgMenSlaPolicyMediatorFactory extends BasePgMenSlaPolicyMediatorFactory
{
	protected BasePolicyConfigFactory createPolicyConfigFactory()
	{
		return new PolicyConfigFactory(_serviceName);
	}

	protected AbstractListMediator getThrottleMediator()
	{
 		 return new ThrottleMediator();
	}

}
