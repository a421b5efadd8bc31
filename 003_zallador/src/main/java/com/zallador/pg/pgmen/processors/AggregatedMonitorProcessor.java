package com.zallador.pg.pgmen.processors;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.ScopedEventPolicyInfo;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.events.EventFactory;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGMonitorEvent;
import com.zallador.pg.pgmen.policy.config.MonitorPolicyInfo;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.webmethods.sc.LocalizedMessage;

/** Processes {@link Accumulator}s and populates and publishes a monitor event.
 *
 */
public class AggregatedMonitorProcessor extends AggregatedEvalProcessor {
    
    /** Constructor
     * @param inActionKey the alert action key to process data against
     */
    public AggregatedMonitorProcessor(final PolicyActionKey inActionKey) throws IllegalArgumentException {
        super(inActionKey);
        // Logs the key at trace level so the processor's creation can be matched to its key.
        LOG_RES.logger().trace("0206.0026", new Object[] { inActionKey });
    }
    
    @Override
    public void processAccumulator(Accumulator acc) {
        LOG_RES.logger().debug("0206.0047", new Object[] { acc });
        // The cast relies on the factory producing a PGMonitorEvent for the Monitor type. A null
        // event is silently skipped.
        PGMonitorEvent monEvent = (PGMonitorEvent) EventFactory.inst().createEvent(acc, EventType.Monitor);
        if (monEvent != null) {
            // The unwrapped info is used both for the event attributes and for publishing, never
            // the scoped wrapper.
            IPolicyInfo wrapperInfo = getWrappedIPolicyInfo();
            monEvent.addPolicyAttributes(wrapperInfo, _actionKey);
            // Runs after addPolicyAttributes so the cleared fields stay null in the published
            // event, even if that call set them.
            cleanupEvent(monEvent);
            EventPublisher.inst().publish(monEvent, wrapperInfo);
        }
    }
    
    /** clear attributes not needed from the event
     * @param monEvent the event
     */
    private void cleanupEvent(PGMonitorEvent monEvent) {
        monEvent.setHttpMethod(null);
        monEvent.setApplicationName(null);
        monEvent.setApplicationId(null);
        monEvent.setApplicationIP(null);
    }
    
    /* (non-Javadoc)
     * @see com.zallador.pg.pgmen.processors.AggregatedEvalProcessor#preEvalChecks()
     */
    @Override
    public boolean preEvalChecks() {
        // perform common tests; Monitor specific tests follow
        boolean rc = super.preEvalChecks();
        // Policies evaluated immediately are not handled by this aggregated path. Checking rc
        // first ensures _policyInfo is not dereferenced when super returned false.
        if (!rc || _policyInfo.evaluatePolicyImmediately()) {
            return false;
        } else if (!infoTypeIsAcceptable()) {
            // Any info type other than monitor or SLA, even when wrapped, is a hard error rather
            // than a skip.
            Object[] params = new Object[] { "AggregatedMonitorProcessor", _policyInfo };
            LOG_RES.logger().error("0206.0055", params);
            LocalizedMessage msg = LOG_RES.newMessage("0206.0055", params);
            throw new IllegalArgumentException(msg.getMessage());
        }
        return rc;
    }
    
    /** test the type of the policy info; wrapped types are allowed.
     * @return boolean true for Accumulators are allowed for processing by this class for a valid info type
     */
    private boolean infoTypeIsAcceptable() {
        IPolicyInfo info = getWrappedIPolicyInfo();
        // A scoped wrapper is judged by the info it wraps. A null wrapped info is rejected.
        return info != null && (info instanceof MonitorPolicyInfo || info instanceof SlaPolicyInfo);
    }
    
    /** Unwrap the policy info if wrapped type is passed.
     * @return IPolicyInfo extracted base info type
     */
    private IPolicyInfo getWrappedIPolicyInfo() {
        IPolicyInfo info = _policyInfo;
        // Only one level of wrapping is removed.
        if (_policyInfo instanceof ScopedEventPolicyInfo) {
            info = ((ScopedEventPolicyInfo) _policyInfo).getWrappedPolicyInfo();
        }
        return info;
    }
}
