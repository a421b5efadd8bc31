/*
 * Turns each aggregated accumulator into a PerformanceData event and stamps it with the policy's
 * service identity, the client details and the collection key. It then publishes the event
 * together with the policy info. preEvalChecks adds a guard that lets only performance policies
 * through.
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

public class ReportProcessor extends AggregatedEvalProcessor {

  public ReportProcessor ( PolicyActionKey inActionKey ) {
    super(inActionKey);
    LOG_RES.logger().trace("0206.0039", new Object[]{inActionKey});
  }

  @Override
  public void processAccumulator(Accumulator acc) {
    LOG_RES.logger().debug("0206.0048", acc);
    DCEvent   dcEvent = EventFactory.inst().createEvent(acc, EventType.PerformanceData);

    addEventAttributes(dcEvent, acc);
    EventPublisher.inst().publish(dcEvent, _policyInfo);
  }

  /**
   * Client details and the collection key are set only when their sources are non-null; the
   * service key and name always come from _policyInfo.
   */
  private void addEventAttributes(DCEvent inEvent, Accumulator acc) {
    inEvent.setServiceKey(_policyInfo.getServiceKey());
    inEvent.setServiceName(_policyInfo.getServiceName());
    
    if (acc != null)
      inEvent.setClientDetails(acc.getClientDetails());
    
    if (_actionKey != null)
      inEvent.setCollectionKey(_actionKey.getCollectionKey());
  }

  @Override
  public boolean preEvalChecks() {
    boolean rc = super.preEvalChecks();

    // A non-performance policy is rejected with an exception rather than a false return. The
    // check runs only when super returns true, so a missing policy skips the run.
    if (rc && !(_policyInfo instanceof PerformancePolicyInfo)) {
      // _policyInfo can be null here because instanceof is false for null, so a fixed text
      // replaces the policy type in the message.
      String typeString = (_policyInfo == null ? "(null info)" : _policyInfo.getPolicyType().toString());
      Object params[] = new Object[] {typeString, _policyAction};
      LOG_RES.logger().error("0206.0056", params);
      LocalizedMessage msg = LOG_RES.newMessage("0206.0056", params);
      throw new IllegalArgumentException(msg.getMessage());
    }

    return rc;
  }
}
