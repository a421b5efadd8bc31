/*
 * Turns each accumulator passed to processAccumulator into a performance-data event and publishes
 * it with the policy info. Before publishing, the event gets the policy's API id. When an action
 * key is present, it also gets that key's API id as its collection key. preEvalChecks keeps the
 * superclass checks but rejects any policy info that is not performance policy info.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventFactory;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.PerformancePolicyInfo;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.webmethods.sc.LocalizedMessage;

/**
 * A subclass of {@link AggregatedEvalProcessor} that turns accumulators of a
 * performance policy action into performance data events and publishes them.
 */

public class ReportProcessor extends AggregatedEvalProcessor
{	
	public ReportProcessor(PolicyActionKey inActionKey)
	{
		super(inActionKey);
		LOG_RES.logger().trace("0206.0039", new Object[]{inActionKey});
	}

	@Override
	public void processAccumulator(Accumulator acc)
	{
		LOG_RES.logger().debug("0206.0048", new Object[]{acc});
		DCEvent dcEvent = EventFactory.inst().createEvent(acc, EventType.PerformanceData);
		addEventAttributes(dcEvent);
		//publish perf event thru listener
		EventPublisher.inst().publish(dcEvent, _policyInfo);
		
	}//processAccumulator()
	
	private void addEventAttributes(DCEvent inEvent)
	{
		inEvent.setApiId(_policyInfo.getApiId());
		if (_actionKey != null)
		{
			inEvent.setCollectionKey(_actionKey.getApiId());
		}//if
	}//addEventAttributes() 
	
	@Override
	public boolean preEvalChecks() 
	{
		boolean rc = super.preEvalChecks();
		// A null policy info also fails this instanceof test, so the message shows "(null info)"
		// instead of reading its type. Throwing here means the superclass result in rc is never
		// returned for a non-performance policy.
		if (!(_policyInfo instanceof PerformancePolicyInfo))
		{
			String typeString = (_policyInfo==null) ? "(null info)" : _policyInfo.getPolicyType().toString();
			Object[] params = {typeString, _policyAction};
			LOG_RES.logger().error("0206.0056", params);
			LocalizedMessage msg = LOG_RES.newMessage("0206.0056", params);
			throw new IllegalArgumentException(msg.getMessage());
		}//if
		return rc;
	}

}
