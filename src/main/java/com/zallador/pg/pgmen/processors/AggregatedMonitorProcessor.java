/*
 * Evaluates monitor and SLA policies: each alerted accumulator the base class finds becomes a
 * Monitor event that carries the policy attributes and action key and is published with the policy
 * info. preEvalChecks is narrowed so that any other policy type throws IllegalArgumentException.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.events.EventFactory;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.MonitorEvent;
import com.zallador.pg.pgmen.policy.config.MonitorPolicyInfo;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.webmethods.sc.LocalizedMessage;

public class AggregatedMonitorProcessor extends AggregatedEvalProcessor {

	public AggregatedMonitorProcessor(PolicyActionKey inActionKey) throws IllegalArgumentException{
		super(inActionKey);
		Object[] params = {inActionKey};
		LOG_RES.logger().trace("0206.0026",params);		
	}
	@Override
	public void processAccumulator(Accumulator inAcc) {
			LOG_RES.logger().debug("0206.0047",inAcc);
		    // The cast relies on the factory returning a MonitorEvent for EventType.Monitor.
		    MonitorEvent monEvent = (MonitorEvent)EventFactory.inst().createEvent(inAcc,EventType.Monitor);
		    // _policyInfo and _actionKey hold the values loaded by preEvalChecks in the same exec
		    // run.
		    monEvent.addPolicyAttributes(_policyInfo,_actionKey);
		    EventPublisher.inst().publish(monEvent,_policyInfo);						
	}
	@Override
	public boolean preEvalChecks() {
		// The type check runs only when super returns true. A missing policy therefore skips
		// the run instead of throwing IllegalArgumentException here.
		boolean rc = super.preEvalChecks();
		if(rc && ! infoTypeIsAcceptable()) {
			Object[] params = {"AggregatedMonitorProcessor", _policyInfo};
			LOG_RES.logger().error("0206.0055", params);
			LocalizedMessage msg = LOG_RES.newMessage("0206.0055", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		return rc;
	}
	private boolean infoTypeIsAcceptable() {
		 // Accepts only MonitorPolicyInfo or SlaPolicyInfo, including their subclasses.
		 return (_policyInfo != null) 
		 		&& (_policyInfo instanceof MonitorPolicyInfo || _policyInfo instanceof SlaPolicyInfo);
	}
}
