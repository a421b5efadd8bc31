/*
 * Turns accumulated license data into published events for one license policy. processAccumulator
 * builds a LicenseData event from the accumulator, stamps it with the policy's API id and the
 * action key's API id, and publishes it together with the policy info. preEvalChecks extends the
 * inherited checks by rejecting any policy info that is not a LicensePolicyInfo: it logs an error
 * and throws IllegalArgumentException.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventFactory;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.LicensePolicyInfo;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.webmethods.sc.LocalizedMessage;

public class LicenseReportProcessor extends AggregatedEvalProcessor {

    public LicenseReportProcessor(PolicyActionKey inActionKey) { 
        super(inActionKey);
        LOG_RES.logger().traceString("ReportProcessor creates rule strategy for this policyActionKey::"+inActionKey);
    }

    @Override
    public void processAccumulator(Accumulator acc) {
        LOG_RES.logger().traceString("LicenseReportProcessor:: processAccumulator(Accumulator acc) "+acc);
        DCEvent dcEvent = EventFactory.inst().createEvent(acc, EventType.LicenseData);
        // Attributes are added before publishing, so subscribers receive the event with its ids
        // already set.
        addEventAttributes(dcEvent);
        EventPublisher.inst().publish(dcEvent,_policyInfo);
        
    }

    private void addEventAttributes(DCEvent inEvent) {
        inEvent.setApiId(_policyInfo.getApiId());
        // The collection key is set only when an action key is present; otherwise it keeps
        // whatever value createEvent gave it.
        if (_actionKey != null) {
            inEvent.setCollectionKey(_actionKey.getApiId());
        }
    }
    
    @Override
    public boolean preEvalChecks() {
        boolean rc = super.preEvalChecks();
        // Only license policies can be processed here
        if ((_policyInfo instanceof LicensePolicyInfo) == false) {
            // A null policy info also fails the instanceof test, so the message uses placeholder
            // text instead of calling getPolicyType on null.
            String typeString = (_policyInfo == null) ? "(null info)" : _policyInfo.getPolicyType().toString();
            Object[] params = {typeString, _policyAction};
            LocalizedMessage msg = LOG_RES.newMessage("0005.0051", params);
            LOG_RES.logger().errorString(msg);
            throw new IllegalArgumentException(msg.getMessage());
        }
        // The inherited result is returned only once the license type check has passed.
        return rc;
    }
}
