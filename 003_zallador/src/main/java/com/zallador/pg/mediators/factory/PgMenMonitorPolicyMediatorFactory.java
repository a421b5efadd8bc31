/*
 * Supplies the two hooks that BasePgMenMonitorPolicyMediatorFactory calls: a PolicyConfigFactory
 * bound to the inherited _serviceName and a fresh ThrottleMediator as the throttle list mediator.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.ThrottleMediator;
import com.zallador.pg.pgmen.policy.config.BasePolicyConfigFactory;
import com.zallador.pg.pgmen.policy.config.PolicyConfigFactory;

import org.apache.synapse.mediators.AbstractListMediator;

/********************************************************************************
 * The Class PgMenMonitorPolicyMediatorFactory.
 */
public class PgMenMonitorPolicyMediatorFactory extends BasePgMenMonitorPolicyMediatorFactory
{

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.pg.mediators.factory.BasePgMenMonitorPolicyMediatorFactory#createPolicyConfigFactory()
	 */
	@Override
	protected BasePolicyConfigFactory createPolicyConfigFactory()
	{
		// The service name is read when this is called, so it must already be set on the factory
		// by then.
		return new PolicyConfigFactory(this._serviceName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.pg.mediators.factory.BasePgMenMonitorPolicyMediatorFactory#getThrottleMediator()
	 */
	@Override
	protected AbstractListMediator getThrottleMediator()
	{
		// A new ThrottleMediator is created on every call, so built mediators never share one.
		return new ThrottleMediator();
	}
}
